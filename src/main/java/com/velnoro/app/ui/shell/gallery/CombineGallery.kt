/*
 * Renders a fixed showcase of the compact combine components from hard-coded sample models: a
 * caption, a review with one strong match card over two same-named playlists, a matching progress
 * strip, and one track row carrying a pill for every status sample. Every callback is empty, so
 * taps change nothing, and the function holds no state. Each child reuses one width modifier
 * capped at maxWidth, and the lazy review also gets the fixed reviewHeight. The sample lists are
 * rebuilt on each recomposition because none of them is remembered.
 */
package com.velnoro.app.ui.shell.gallery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.shell.compact.combine.CombineListRowUiModel
import com.velnoro.p3.ui.shell.compact.combine.CombineMatchCardUiModel
import com.velnoro.p3.ui.shell.compact.combine.CombineMatchingProgressUiModel
import com.velnoro.p3.ui.shell.compact.combine.CombinePillTone
import com.velnoro.p3.ui.shell.compact.combine.CombineTrackPillUiModel
import com.velnoro.p3.ui.shell.compact.combine.CombineTrackRow
import com.velnoro.p3.ui.shell.compact.combine.CombineTrackRowUiModel
import com.velnoro.p3.ui.shell.compact.combine.CombineMatchingProgressStrip
import com.velnoro.p3.ui.shell.compact.combine.CombineReviewUiModel
import com.velnoro.p3.ui.shell.compact.combine.CompactCombineReview

/**
 * Takes no parameters and reads no state, so every call draws the same samples.
 */
@Composable
internal fun CombineGallery() {
    // Built once and passed to each component, so none of them grows past 390dp however wide the
    // host is.
    val width = Modifier.widthIn(max = maxWidth)
    Column(
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.sectionGap),
        horizontalAlignment = Alignment.Start,
    ) {
        TangleText(
            "Phone only. Pills needing a decision open the check sheet.",
            style = TangleDesignSystem.typography.caption,
            color = DesignColors.DarkTheme.DarkPrimary.tone4,
        )

        // Two rows share the name "Late night" but come from different sources, with 48 and 44
        // tracks; both become the lists of the single card below.
        val rows = listOf(
            CombineListRowUiModel(
                id = "s",
                name = "Late night",
                source = SourceKind.Spotify,
                detail = "Spotify playlist · 48 tracks",
            ),
            CombineListRowUiModel(
                id = "a",
                name = "Late night",
                source = SourceKind.AppleMusic,
                detail = "Apple Music playlist · 44 tracks",
            ),
        )
        // Handlers are empty; the card only renders here and taps do nothing. The review is a lazy
        // list, so it gets a height of its own inside the gallery's scrolling column.
        CompactCombineReview(
            state = CombineReviewUiModel(
                filters = emptyList(),
                cards = listOf(
                    CombineMatchCardUiModel(
                        id = "late-night",
                        strong = true,
                        confidenceLabel = "STRONG",
                        reason = "Same name · 41 shared tracks",
                        lists = rows,
                    ),
                ),
                looking = false, status = null, nothingFound = false, scanning = false,
            ),
            onAction = {},
            modifier = width.height(reviewHeight),
        )

        // fraction is 34f / 120f, about 0.283, so the bar agrees with the "34 of 120" text; the
        // last argument is passed by position as null.
        CombineMatchingProgressStrip(
            progress = CombineMatchingProgressUiModel(
                line = "Looking on Apple Music · 34 of 120",
                needsCheck = "2 need a check",
                fraction = 34f / 120f,
                null,
            ),
            modifier = width,
        )

        // Each pair is destructured, and its index builds a distinct listId, pill-0 to pill-16 for
        // the 17 samples; opensCheck is true only for the NeedsCheck tone, which here means the
        // Match?, File? and Duplicate? samples.
        val pills = pillSamples.mapIndexed { index, (label, tone) ->
            CombineTrackPillUiModel(
                listId = "pill-$index",
                source = SourceKind.Tidal,
                label = label,
                tone = tone,
                opensCheck = tone == CombinePillTone.NeedsCheck,
            )
        }

        // Puts all 17 pills on one row, so every label and tone shows together; onClick is empty
        // like the other handlers.
        CombineTrackRow(
            track = CombineTrackRowUiModel(
                key = "gallery",
                title = "Kelen ati leen",
                artist = "Oumou Sangaré",
                pills = pills,
            ),
            onClick = {},
            modifier = width,
        )
    }
}

/**
 * Width cap used by every child's modifier.
 */
private val maxWidth = 390.dp

/** The sample review's height: one match card. */
private val reviewHeight = 280.dp

// One sample pill per status label and tone.
private val pillSamples: List<Pair<String, CombinePillTone>> = listOf(
    "In list" to CombinePillTone.Positive,
    "Will be added" to CombinePillTone.Added,
    "Queued…" to CombinePillTone.Progress,
    "Searching…" to CombinePillTone.Progress,
    "Offline…" to CombinePillTone.Progress,
    "Found · 96%" to CombinePillTone.Positive,
    "Found · known" to CombinePillTone.Positive,
    "Match? · 71%" to CombinePillTone.NeedsCheck,
    "To add" to CombinePillTone.Positive,
    "File? · 88%" to CombinePillTone.NeedsCheck,
    "Duplicate? · 90%" to CombinePillTone.NeedsCheck,
    "Not found" to CombinePillTone.Muted,
    "Not on Tidal" to CombinePillTone.Muted,
    "Connect Tidal" to CombinePillTone.Problem,
    "Search failed" to CombinePillTone.Problem,
    "Not in files" to CombinePillTone.Muted,
    "Stopped" to CombinePillTone.Muted,
)
