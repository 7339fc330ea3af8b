/*
 * Draws the compact combine detail sheet from one CombineDetailUiModel and keeps no state of its
 * own, so every tap becomes a CombineCardAction passed to the caller's onAction. The header and
 * footer go to CompactSheetScaffold as slots, and the body is a lazy column: the lists block, the
 * tracks heading, an optional progress strip, then either a loading placeholder or the track rows.
 * The header and footer test the model's flags in the same order: combined first, then
 * settledNote, then pickedTitle, and otherwise the default actions. The footer fades between these
 * four cases, keyed on the case name, so changes inside one case do not restart the fade.
 */
package com.velnoro.p3.ui.shell.compact.combine

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleListGroup
import com.velnoro.p3.ui.designsystem.components.TangleProgressBar
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.player.ui.shell.compact.CompactSheetHeight
import com.velnoro.player.ui.shell.compact.CompactSheetScaffold
import com.velnoro.player.ui.shell.compact.compactSheetMiniPlayer

/**
 * Compact-phone combine detail sheet: a header, the selectable lists and the track list, with a
 * footer whose buttons follow the sheet's state (actions, picked, settled or done).
 *
 * Pure presentation — every action is dispatched through [onAction].
 */
@Composable
fun CombineDetailSheet(
    model: CombineDetailUiModel,
    onAction: (CombineCardAction) -> Unit,
) {
    val spacing = TangleDesignSystem.spacing

    // Wrapped as a composable lambda so it can be handed to the scaffold's header parameter, which
    // recomposes it with the current model.
    val headerSlot: @Composable () -> Unit = {
        CombineDetailHeader(model = model)
    }

    // Emits the mini player and then the animated button area, in that order, into the scaffold's
    // footer slot. The new footer fades in over 200 ms and the old one fades out over 80 ms, with
    // an unclipped size change between their heights.
    val footer: @Composable () -> Unit = {
        compactSheetMiniPlayer(
            modifier = Modifier.padding(horizontal = spacing.space8, vertical = spacing.space4),
        )
        AnimatedContent(
            targetState = model,
            transitionSpec = {
                (fadeIn(animationSpec = tween(durationMillis = 200)) togetherWith
                    fadeOut(animationSpec = tween(durationMillis = 80)))
                    .using(SizeTransform(clip = false))
            },
            contentKey = { m ->
                when {
                    // The order of these checks decides the key. A model that is both combined and
                    // settled maps to "done". One with combined false, settledNote "x" and
                    // pickedTitle "y" maps to "settled". When only a field such as canCombine
                    // changes, the key stays the same, so the footer updates in place with no
                    // fade.
                    m.combined -> "done"
                    m.settledNote != null -> "settled"
                    m.pickedTitle != null -> "picked"
                    else -> "actions"
                }
            },
            label = "combine-detail-sheet-footer",
        ) { m ->
            if (m.combined) {
                // Done carries no suggestion id. It sends the same CloseDetails action as the
                // scaffold's onClose.
                TangleButton(
                    label = "Done",
                    onClick = { onAction(CombineCardAction.CloseDetails) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = spacing.space16, vertical = spacing.space12)
                        .testTag("ui-shell:compact-combine-detail:done"),
                    size = TangleButtonSize.Medium,
                    appearance = TangleButtonAppearance.Tonal,
                    tone = TangleButtonTone.Neutral,
                )
            } else if (m.settledNote != null) {
                // Each branch reads the lambda's m, not the outer model, so a footer that is
                // fading out keeps drawing the state it was keyed on.
                CombineSettledFooter(model = m, onAction = onAction)
            } else if (m.pickedTitle != null) {
                // This branch is reached only when combined is false and settledNote is null. Its
                // checks mirror the "picked" key exactly.
                CombinePickedFooter(model = m, onAction = onAction)
            } else {
                // Fallback for the "actions" key: no done, settled or picked state.
                CombineDetailFooter(model = m, onAction = onAction)
            }
        }
    }

    // Closing the sheet sends CloseDetails, the same action as the Done button.
    CompactSheetScaffold(
        onClose = { onAction(CombineCardAction.CloseDetails) },
        modifier = Modifier.testTag("ui-shell:compact-combine-detail"),
        height = CompactSheetHeight.Content,
        header = headerSlot,
        footer = footer,
    ) {
        // weight comes from the scope that the scaffold's content lambda provides.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            // The selectable lists (read-only once combined or settled), with the hint and
            // add-only notes under them.
            item(key = "lists") {
                // The whole lists block is a single lazy item, so its rows and notes are laid out
                // together rather than lazily one by one.
                Column(modifier = Modifier.padding(horizontal = spacing.space16)) {
                    // Returns a click handler for each row, or null. Once the model is combined or
                    // has a settledNote it always returns null, so the rows cannot be clicked.
                    // Otherwise a row with id "r2" gets a handler that sends
                    // ToggleList(suggestionId, "r2").
                    val rowEvent: (CombineListRowUiModel) -> (() -> Unit)? =
                        if (model.combined || model.settledNote != null) {
                            { null }
                        } else {
                            { row -> { onAction(CombineCardAction.ToggleList(model.suggestionId, row.id)) } }
                        }
                    // After the rows, listOfNotNull drops whichever of listsHint and addOnlyNote
                    // is null. So zero, one or two footnotes follow, with the hint first.
                    model.lists.forEach { row ->
                        CombineListRow(row, rowEvent(row))
                    }
                    (listOfNotNull(model.listsHint, model.addOnlyNote)).forEach { note ->
                        TangleText(
                            text = note,
                            style = TangleDesignSystem.typography.footnote,
                            color = DesignColors.DarkTheme.DarkPrimary.tone6,
                            modifier = Modifier.padding(top = spacing.space4),
                        )
                    }
                }
            }

            // The heading text is uppercased here at render time, not in the model.
            item(key = "tracks-heading") {
                TangleText(
                    text = model.tracksHeading.uppercase(),
                    style = TangleDesignSystem.typography.labelCaps,
                    color = DesignColors.DarkTheme.DarkPrimary.tone6,
                    modifier = Modifier.padding(
                        start = spacing.space16,
                        top = spacing.space20,
                        end = spacing.space16,
                        bottom = spacing.space8,
                    ),
                )
            }
            // The progress item is added only when progress is non-null. Its fixed key keeps the
            // strip's identity stable as the progress updates.
            model.progress?.let { p ->
                item(key = "progress") { CombineMatchingProgressStrip(progress = p) }
            }
            // While loading, the placeholder replaces every track row. The picked footer also
            // disables its combine button for the same flag.
            if (model.tracksLoading) {
                item(key = "tracks-loading") { CombineTracksLoading() }
            } else {
                // Track keys must be unique among all keys in this LazyColumn, including "lists",
                // "tracks-heading", "progress" and "tracks-loading", because Compose rejects
                // duplicate lazy keys. A row gets an onClick only when its checkListId is
                // non-null, and then a RowClickAction is built from onAction, the row and that id.
                itemsIndexed(
                    items = model.tracks,
                    key = { _, row -> row.key },
                ) { _, row ->
                    CombineTrackRow(track = row, onClick = row.checkListId?.let { RowClickAction(onAction, row, it) })
                }
            }
        }
    }
}

// ───────────────────────── chrome: header + progress + loading ───────

/**
 * Detail header: once combined or picked, a single heading title; otherwise the match mark
 * beside the one-line confidence state.
 */
@Composable
private fun CombineDetailHeader(
    model: CombineDetailUiModel,
) {
    val spacing = TangleDesignSystem.spacing
    // settledNote is not checked here, so a settled model that is neither combined nor picked
    // still shows the chip row. A combined model with no pickedTitle falls back to the title
    // "Track matching".
    if (model.combined || model.pickedTitle != null) {
        TangleText(
            text = model.pickedTitle ?: "Track matching",
            style = TangleDesignSystem.typography.title,
            color = DesignColors.DarkTheme.DarkPrimary.tone1,
            modifier = Modifier
                .padding(
                    start = spacing.space16,
                    top = spacing.space24,
                    end = spacing.space16,
                    bottom = spacing.space8,
                )
                .semantics { heading() },
        )
        // The early return keeps the chip row out whenever the title heading was drawn.
        return
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(spacing.space8),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = spacing.space16, top = spacing.space20, end = spacing.space16),
    ) {
        // Receives the model's confidence label and its strong flag.
        CombineConfidenceChip(model.confidenceLabel, model.strong)
        // The weight gives the confidence line whatever width is left beside the chip.
        TangleText(
            text = model.confidenceLine,
            style = TangleDesignSystem.typography.body,
            color = DesignColors.DarkTheme.DarkPrimary.tone4,
            modifier = Modifier.weight(1f),
        )
    }
}

/** A list group followed by four placeholder bars, shown while the tracks load. */
@Composable
internal fun CombineTracksLoading() {
    // Spacing and radii are read once from the design system and shared by the placeholder bars
    // below.
    val spacing = TangleDesignSystem.spacing
    val radii = TangleDesignSystem.radii
    Column(
        verticalArrangement = Arrangement.spacedBy(spacing.space12),
        modifier = Modifier
            .fillMaxWidth()
            .padding(spacing.space16)
            .testTag("ui-shell:compact-combine-detail:tracks-loading"),
    ) {
        TangleListGroup {}
        // Widths alternate by index: bars 0 and 2 take 80% of the width and bars 1 and 3 take 60%,
        // all 14 dp tall with chip rounding.
        repeat(4) { index ->
            Box(
                modifier = Modifier
                    .fillMaxWidth(if (index % 2 == 0) 0.8f else 0.6f)
                    .height(14.dp)
                    .clip(RoundedCornerShape(radii.chip()))
                    .background(DesignColors.ContrastTheme.ContrastSecondary.tone5),
            )
        }
    }
}

/**
 * Matching progress: the live line with its optional corner stat, then an optional progress
 * bar and an optional note.
 */
@Composable
fun CombineMatchingProgressStrip(
    progress: CombineMatchingProgressUiModel,
    modifier: Modifier = Modifier,
) {
    val spacing = TangleDesignSystem.spacing
    val radii = TangleDesignSystem.radii
    // Modifier order matters here. The caller's modifier comes first, then the outer horizontal
    // and bottom padding, then the clip and background, then the inner 12-unit padding. The tinted
    // box is therefore inset from the sheet edges, and the text is inset inside it.
    Column(
        verticalArrangement = Arrangement.spacedBy(spacing.space6),
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = spacing.space16)
            .padding(bottom = spacing.space8)
            .clip(RoundedCornerShape(radii.medium()))
            .background(DesignColors.ContrastTheme.ContrastPrimary.tone1)
            .padding(spacing.space12)
            .testTag("ui-shell:compact-combine-detail:progress"),
    ) {
        // Sets out the live line and the optional corner stat on one row, centred vertically.
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the line take the row's free width, which pushes the needsCheck text
            // to the trailing end.
            TangleText(
                text = progress.line,
                style = TangleDesignSystem.typography.bodyStrong,
                color = DesignColors.DarkTheme.DarkPrimary.tone1,
                modifier = Modifier.weight(1f),
            )
            // Drawn only when needsCheck is non-null, so the line may fill the whole row.
            progress.needsCheck?.let { corner ->
                TangleText(
                    text = corner,
                    style = TangleDesignSystem.typography.caption,
                    color = DesignColors.DarkTheme.DarkTertiary.tone2,
                )
            }
        }
        // The bar appears only when fraction is non-null. The value is passed through here without
        // any range check.
        progress.fraction?.let { fraction ->
            TangleProgressBar(Modifier.fillMaxWidth(), fraction)
        }
        progress.note?.let { note ->
            TangleText(
                text = note,
                style = TangleDesignSystem.typography.footnote,
                color = DesignColors.DarkTheme.DarkPrimary.tone6,
            )
        }
    }
}

// ───────────────────────── footers ───────────────────────────────────

/**
 * Settled footer: the settled note, then an optional `Undo` (when [CombineDetailUiModel.canUndo])
 * beside `OK`.
 */
@Composable
private fun CombineSettledFooter(
    model: CombineDetailUiModel,
    onAction: (CombineCardAction) -> Unit,
) {
    // Spacing is read once and used for both the column gap and the row gap.
    val spacing = TangleDesignSystem.spacing
    Column(
        verticalArrangement = Arrangement.spacedBy(spacing.space8),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = spacing.space16, vertical = spacing.space12),
    ) {
        // This footer is chosen only when settledNote is non-null, so orEmpty just satisfies the
        // nullable type.
        TangleText(
            text = model.settledNote.orEmpty(),
            style = TangleDesignSystem.typography.body,
            color = DesignColors.DarkTheme.DarkPrimary.tone4,
        )
        // The two buttons share the row's width through their equal weights.
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacing.space8),
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Without Undo, OK is the row's only weighted child and fills its full width.
            if (model.canUndo) {
                TangleButton(
                    label = "Undo",
                    onClick = { onAction(CombineCardAction.Undo(model.suggestionId)) },
                    modifier = Modifier
                        .weight(1f)
                        .testTag("ui-shell:compact-combine-detail:undo"),
                    size = TangleButtonSize.Medium,
                    appearance = TangleButtonAppearance.Tonal,
                    tone = TangleButtonTone.Neutral,
                    leadingIcon = AppIcons.arrowCounterClockwise(),
                )
            }
            // OK sends Acknowledge with the suggestion id, and this does not depend on canUndo.
            TangleButton(
                label = "OK",
                onClick = { onAction(CombineCardAction.Acknowledge(model.suggestionId)) },
                modifier = Modifier
                    .weight(1f)
                    .testTag("ui-shell:compact-combine-detail:ok"),
                size = TangleButtonSize.Medium,
                appearance = TangleButtonAppearance.Filled,
                tone = TangleButtonTone.Brand,
                leadingIcon = AppIcons.check(),
            )
        }
    }
}

/** Default footer: `Keep separate` + `Combine`, the latter enabled by [CombineDetailUiModel.canCombine]. */
@Composable
private fun CombineDetailFooter(
    model: CombineDetailUiModel,
    onAction: (CombineCardAction) -> Unit,
) {
    val spacing = TangleDesignSystem.spacing
    Row(
        horizontalArrangement = Arrangement.spacedBy(spacing.space8),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = spacing.space16, vertical = spacing.space12),
    ) {
        // Keep separate is always enabled, and it sends KeepSeparate with the suggestion id.
        TangleButton(
            label = "Keep separate",
            onClick = { onAction(CombineCardAction.KeepSeparate(model.suggestionId)) },
            modifier = Modifier
                .weight(1f)
                .testTag("ui-shell:compact-combine-detail:keep-separate"),
            size = TangleButtonSize.Medium,
            appearance = TangleButtonAppearance.Tonal,
            tone = TangleButtonTone.Neutral,
        )
        // This button shares its test tag with the picked footer's combine button, and both send
        // Combine with the suggestion id.
        TangleButton(
            label = "Combine",
            onClick = { onAction(CombineCardAction.Combine(model.suggestionId)) },
            modifier = Modifier
                .weight(1f)
                .testTag("ui-shell:compact-combine-detail:combine"),
            size = TangleButtonSize.Medium,
            appearance = TangleButtonAppearance.Filled,
            tone = TangleButtonTone.Brand,
            enabled = model.canCombine,
        )
    }
}

/**
 * Picked footer: `Back` + a combine button labelled with [CombineDetailUiModel.pickedTitle],
 * disabled while the tracks are still loading.
 */
@Composable
private fun CombinePickedFooter(
    model: CombineDetailUiModel,
    onAction: (CombineCardAction) -> Unit,
) {
    // Spacing is read once, and the row padding matches that of the default footer.
    val spacing = TangleDesignSystem.spacing
    Row(
        horizontalArrangement = Arrangement.spacedBy(spacing.space8),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = spacing.space16, vertical = spacing.space12),
    ) {
        // Back sends BackToPicker without any suggestion id.
        TangleButton(
            label = "Back",
            onClick = { onAction(CombineCardAction.BackToPicker) },
            modifier = Modifier
                .weight(1f)
                .testTag("ui-shell:compact-combine-detail:back"),
            size = TangleButtonSize.Medium,
            appearance = TangleButtonAppearance.Tonal,
            tone = TangleButtonTone.Neutral,
        )
        // The label is pickedTitle, which is non-null in this branch. The button is enabled only
        // when canCombine is true and the tracks are not loading.
        TangleButton(
            label = model.pickedTitle.orEmpty(),
            onClick = { onAction(CombineCardAction.Combine(model.suggestionId)) },
            modifier = Modifier
                .weight(1f)
                .testTag("ui-shell:compact-combine-detail:combine"),
            size = TangleButtonSize.Medium,
            appearance = TangleButtonAppearance.Filled,
            tone = TangleButtonTone.Brand,
            enabled = model.canCombine && !model.tracksLoading,
        )
    }
}
