package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.ui.graphics.Color
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/** The label shown after a track's outcome is decided. */
internal fun outcomeLabel(outcome: SyncResolveOutcome): String =
    when (outcome) {
        SyncResolveOutcome.Merged -> "Merged"
        SyncResolveOutcome.Combined -> "Combined"
        SyncResolveOutcome.Dismissed -> "Dismissed"
        SyncResolveOutcome.KeptSeparate -> "Kept separate"
    }

/** What the outcome means. */
internal fun outcomeDetail(outcome: SyncResolveOutcome): String =
    when (outcome) {
        SyncResolveOutcome.Merged -> "Merged into one track."
        SyncResolveOutcome.Combined -> "Combined. Tangle keeps these lists in sync."
        SyncResolveOutcome.Dismissed -> "Hidden until the next scan."
        SyncResolveOutcome.KeptSeparate -> "Tangle won’t suggest this pair again."
    }

/** [outcomeDetail] in the search sheet's wording. */
internal fun outcomeSearchDetail(outcome: SyncResolveOutcome): String =
    when (outcome) {
        SyncResolveOutcome.Merged -> "Merged into one track."
        SyncResolveOutcome.Combined -> "Combined. Tangle keeps these lists in sync."
        // The search wording differs from outcomeDetail only for Dismissed, which lasts until the
        // next search rather than the next scan.
        SyncResolveOutcome.Dismissed -> "Hidden until the next search."
        // KeptSeparate here speaks of the lists together instead of a pair, since the search sheet
        // pairs lists.
        SyncResolveOutcome.KeptSeparate -> "Tangle won’t suggest these lists together again."
    }

/** How a duplicate pair or a combine suggestion was settled. */
enum class SyncResolveOutcome { Merged, Combined, Dismissed, KeptSeparate }

/** A combine card's text colour: muted once its lists are combined. */
fun statusTextColor(combined: Boolean): Color =
    if (combined) DesignColors.DarkTheme.DarkPrimary.tone6 else DesignColors.DarkTheme.DarkPrimary.tone1
