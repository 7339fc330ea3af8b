/*
 * Renders the bodies of the merge and split confirm dialogs as Compose content. The split body
 * stacks one copy row per preview inside a single rounded card. The merge body shows one radio
 * card per track, or two fixed-height placeholders while loading, then the optional similarity
 * warning and a fixed note. The selected card is not tracked here: the card whose trackId equals
 * selectedWinnerId is highlighted, and taps only report an id through onSelectWinner, so the
 * caller must feed the new id back for the highlight to move. Secondary text in both bodies goes
 * through CompactMetaLine, which drops blank parts before joining.
 */
package com.velnoro.app.ui.shell.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.RadioCard
import com.velnoro.p3.ui.designsystem.components.TangleCallout
import com.velnoro.p3.ui.designsystem.components.TangleCalloutAppearance
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.music.ui.designsystem.icons.TangleSourceIcon
import com.velnoro.music.ui.designsystem.icons.label
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/**
 * Compact bodies for the merge/split confirm dialogs, built from P3 design-system
 * text, icon, callout and [RadioCard] components.
 */

/** Rounded shape shared by the split preview card and the merge loading placeholders. */
private val CardShape: RoundedCornerShape
    /**
     * The getter is composable, so the shape is rebuilt from the current design-system radius on
     * each read and can only be read inside composition.
     */
    @Composable get() = RoundedCornerShape(TangleDesignSystem.radii.large)

/** "Will split into" — one compact copy row per preview, all inside a single card. */
@Composable
fun CompactSplitTracksBody(previews: List<SplitTrackDialogRow>) {
    val s = TangleDesignSystem.spacing
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(s.space8),
    ) {
        CompactSheetSectionLabel("Will split into")
        // Clip comes before background so the tone7 fill takes the rounded corners; the rows draw
        // no background of their own, so together they look like one card.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(CardShape)
                    .background(DesignColors.SurfaceTheme.SurfaceNeutral.instance.tone7)
                    .testTag("compact-split-will-split-into"),
        ) {
            // Subtitle joins only the non-blank artist and album, so artist "A" with a blank album
            // gives "A", and both blank gives "", which CompactTrackCopyRow then skips.
            previews.forEach { preview ->
                CompactTrackCopyRow(
                    title = preview.title,
                    subtitle = listOfNotNull(preview.artist.ifBlank { null }, preview.album.ifBlank { null })
                        .joinToString(" · "),
                    sources = preview.sources,
                    durationLabel = preview.duration,
                    artwork = { modifier ->
                        MergeSplitDialogTrackArtwork(preview.artwork, modifier = modifier)
                    },
                    modifier = Modifier.padding(horizontal = s.space12, vertical = s.space8),
                )
            }
        }
    }
}

/** "Use details from" — one selectable card per track (placeholders while loading),
 *  the optional similarity warning, and a note on how details are combined.
 *  Selection is owned by the caller. */
@Composable
fun CompactMergeTracksBody(
    tracks: List<MergeTrackDialogRow>,
    loading: Boolean,
    similarity: MergeSimilarity,
    selectedWinnerId: Long?,
    onSelectWinner: (Long) -> Unit,
) {
    val s = TangleDesignSystem.spacing
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(s.space8),
    ) {
        CompactSheetSectionLabel("Use details from")
        // While loading, tracks and similarity are not read: exactly two 88 dp placeholders are
        // drawn whatever the list size, and no warning shows. The closing note below is drawn in
        // both states.
        if (loading) {
            repeat(2) {
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(88.dp)
                            .clip(CardShape)
                            .background(DesignColors.SurfaceTheme.SurfaceNeutral.instance.tone7),
                )
            }
        } else {
            tracks.forEach { track ->
                val metaLabel = similarity.labels[track.trackId].orEmpty()
                // A null selectedWinnerId matches no card, so nothing is shown selected. Two rows
                // with the same trackId would both be highlighted and report the same id.
                CompactMergeCard(
                    track = track,
                    metaLabel = metaLabel,
                    selected = selectedWinnerId == track.trackId,
                    onClick = { onSelectWinner(track.trackId) },
                )
            }
            // The warning is drawn only when the similarity carries one, after every card.
            similarity.warning?.let { warning ->
                TangleCallout(
                    text = warning,
                    modifier = Modifier.testTag("merge-tracks-similarity-warning"),
                    appearance = TangleCalloutAppearance.Warning,
                )
            }
        }
        TangleText(
            text = "When details differ, the picked track\u2019s are used. Missing details are filled from the others.",
            style = TangleDesignSystem.typography.bodySmall,
            color = DesignColors.DarkTheme.DarkPrimary.instance.tone6,
        )
    }
}

/** One selectable merge card: source icon and title, then artist / album / source,
 *  duration / BPM, and the track's similarity label. */
@Composable
private fun CompactMergeCard(
    track: MergeTrackDialogRow,
    metaLabel: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val s = TangleDesignSystem.spacing
    // Only the first source kind is shown on a merge card, both as the icon and as the source
    // label. An empty list gives no icon, and its blank part is dropped from the meta line.
    val items = track.sources
    RadioCard(
        selected = selected,
        onClick = onClick,
        testTag = CompactMergeCardKeys.cardKey(track.trackId),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(s.space6),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            items.firstOrNull()?.let { kind -> TangleSourceIcon(kind, modifier = Modifier.size(16.dp)) }
            TangleText(
                text = track.title,
                style = TangleDesignSystem.typography.titleSmall,
                color = DesignColors.DarkTheme.DarkPrimary.instance.tone1,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // For example, artist "X", a blank album and a first source labelled "L" render as "X ·
        // L".
        CompactMetaLine(
            listOf(
                track.artist,
                track.album,
                items.firstOrNull()?.let { kind -> label(kind) } ?: "",
            ),
        )
        // A bpm of "120" becomes "120 BPM", while a blank bpm stays blank and is dropped. If the
        // duration is also blank, the whole line is omitted.
        CompactMetaLine(
            listOf(
                track.duration,
                track.bpm.takeIf { it.isNotBlank() }?.let { "$it BPM" } ?: "",
            ),
        )
        // Similarity label for this track, when there is one.
        if (metaLabel.isNotEmpty()) {
            CompactMetaLine(listOf(metaLabel))
        }
    }
}

/** Compact copy row: artwork slot, title, optional subtitle, and a line with the
 *  first source's icon, all source labels and the duration. */
@Composable
private fun CompactTrackCopyRow(
    title: String,
    subtitle: String,
    sources: List<SourceKind>,
    durationLabel: String,
    artwork: @Composable (Modifier) -> Unit,
    modifier: Modifier = Modifier,
) {
    val s = TangleDesignSystem.spacing
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(s.space12),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The slot receives a 40 dp modifier clipped to the small radius. The artwork lambda has
        // to apply it for the size and corners to take effect.
        artwork(
            Modifier
                .size(RowIconSize)
                .clip(RoundedCornerShape(TangleDesignSystem.radii.small)),
        )
        // Weight lets the text column take the width left after the artwork, so long titles
        // ellipsize instead of pushing the row wider.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(s.space2),
        ) {
            TangleText(
                text = title,
                style = TangleDesignSystem.typography.titleSmall,
                color = DesignColors.DarkTheme.DarkPrimary.instance.tone1,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (subtitle.isNotBlank()) {
                CompactMetaLine(listOf(subtitle))
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(s.space4),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon comes from the first source only, but every source is labelled. For
                // example, sources [A, B] with "3:20" show A's icon beside "label(A), label(B) ·
                // 3:20". With no sources there is no icon, and the empty joined label is dropped.
                sources.firstOrNull()?.let { kind -> TangleSourceIcon(kind, modifier = Modifier.size(14.dp)) }
                CompactMetaLine(
                    listOf(
                        sources.joinToString(", ") { label(it) },
                        durationLabel,
                    ),
                )
            }
        }
    }
}

/** One muted line of the non-blank parts joined with a middle dot; nothing when all are blank. */
@Composable
private fun CompactMetaLine(parts: List<String>) {
    // Filtering before joining avoids dangling separators: ["", "X", " "] gives "X", not " · X ·
    // ".
    val joined = parts.filter { it.isNotBlank() }.joinToString(" · ")
    // Returning early emits no node, so parents using spacedBy add no gap for an empty line.
    if (joined.isEmpty()) return
    TangleText(
        text = joined,
        style = TangleDesignSystem.typography.bodySmall,
        color = DesignColors.DarkTheme.DarkPrimary.instance.tone6,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** Section caption used by the merge/split bodies. */
@Composable
fun CompactSheetSectionLabel(text: String) {
    TangleText(
        text = text,
        style = TangleDesignSystem.typography.labelLarge,
        color = DesignColors.DarkTheme.DarkPrimary.instance.tone6,
    )
}

/**
 * Shared artwork size for copy rows, applied in CompactTrackCopyRow before the small-radius clip.
 */
private val RowIconSize = 40.dp
