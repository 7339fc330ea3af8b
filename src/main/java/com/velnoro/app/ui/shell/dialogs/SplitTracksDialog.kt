/*
 * Shows a confirmation dialog that splits tracks currently treated as one back into separate
 * tracks, listing the rows that rowsForScope derives from the given track and scope.
 * SplitTracksDialog computes those rows and then picks a layout from the current shell chrome.
 * Compact chrome hands the rows to CompactSplitTracksBody. Other chrome draws a horizontally
 * scrollable table, where SplitTracksTableHeader draws the column headings and SplitTracksTableRow
 * draws one row per entry, both with identical column widths. The row count and the isBusy flag
 * drive the confirm button's label and whether it is enabled.
 */
package com.velnoro.app.ui.shell.dialogs

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.core.TrackVisibilityScope
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.components.CellConfig
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleDialogInsetOptions
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth
import com.velnoro.p3.ui.designsystem.components.TangleTableHeaderCell
import com.velnoro.p3.ui.designsystem.components.TangleTableNumericCell
import com.velnoro.p3.ui.designsystem.components.TangleTableRatingCell
import com.velnoro.p3.ui.designsystem.components.TangleTableSourcesCell
import com.velnoro.p3.ui.designsystem.components.TangleTableTextCell
import com.velnoro.p3.ui.designsystem.components.TangleTableTrackSummaryCell
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.components.dragScrollable
import com.velnoro.p3.ui.designsystem.components.rowHeight
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome

/**
 * Cancel and dialog dismissal both call onDismiss, and only the primary button calls onConfirm.
 * The scope defaults to AudioVideoWithColors when the caller omits it.
 */
@Composable
fun SplitTracksDialog(
    track: Track2,
    scope: TrackVisibilityScope = TrackVisibilityScope.AudioVideoWithColors,
    isBusy: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The rows are remembered with track and scope as keys, so they are rebuilt only when one of
    // those changes; a recomposition caused only by isBusy reuses the same list.
    val rows = remember(track, scope) { rowsForScope(track, scope) }
    val chrome = LocalShellChrome.current
    // Only the exact Compact value selects the compact body, and every other chrome value gets the
    // table.
    val isCompact = chrome == ShellChrome.Compact
    // The primary label embeds rows.size, so three rows read "Split into 3 tracks". The button is
    // disabled while isBusy is true or while rows is empty, so an empty list shows a disabled
    // "Split into 0 tracks".
    TangleDialog(
        header =
            TangleDialogHeader(
                title = "Split tracks",
                subtitle = "This will stop treating these tracks as one in Tangle. They will appear separately in your library again.",
            ),
        onDismiss = onDismiss,
        width = TangleDialogWidth.Wide,
        bodyMode = TangleDialogBodyMode.Inset,
        footer =
            TangleDialogFooter(
                dismissLabel = "Cancel",
                onDismiss = onDismiss,
                primaryLabel = "Split into ${rows.size} tracks",
                onPrimary = onConfirm,
                primaryEnabled = !isBusy && rows.isNotEmpty(),
                primaryModifier = Modifier.testTag("split-tracks-confirm"),
            ),
        insets =
            if (isCompact) {
                TangleDialogInsetOptions()
            } else {
                // Non-compact layouts clear the content padding with an empty PaddingValues so the
                // table can reach the dialog edges. The compact branch above keeps the default
                // insets.
                TangleDialogInsetOptions(contentPadding = PaddingValues())
            },
    ) {
        // Compact chrome gets its own body; wider layouts show a horizontally scrollable table.
        if (isCompact) {
            CompactSplitTracksBody(rows)
        } else {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.sectionSpacing),
                horizontalAlignment = Alignment.Start,
            ) {
                // The heading adds its own small horizontal padding because the surrounding
                // content padding was cleared for this layout.
                TangleText(
                    "Tracks to split",
                    style = TangleDesignSystem.typography.sectionLabel,
                    color = DesignColors.DarkTheme.DarkPrimary.tone6,
                    modifier = Modifier.padding(horizontal = TangleDesignSystem.spacing.small),
                )
                // One scroll state feeds both dragScrollable on the Box and horizontalScroll on
                // the inner Column, so dragging and scrolling move the same offset.
                val scrollState = rememberScrollState()
                Box(
                    modifier = Modifier.fillMaxWidth().dragScrollable(scrollState, true),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth().horizontalScroll(scrollState),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The header sits inside the scrolled Column, so it scrolls sideways
                        // together with the rows and its columns stay aligned with them.
                        SplitTracksTableHeader()
                        for (row in rows) {
                            SplitTracksTableRow(row)
                        }
                    }
                }
            }
        }
    }
}

/**
 * The column widths add up to 967 dp (80 + 219 + 146 + 109 + 63 + 109 + 94 + 147). Each width must
 * match the cell at the same position in SplitTracksTableRow, or the headings drift away from
 * their data.
 */
@Composable
private fun SplitTracksTableHeader() {
    Row(
        modifier = Modifier.height(36.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        TangleTableHeaderCell("Sources", Modifier.width(80.dp))
        TangleTableHeaderCell("Title", Modifier.width(219.dp))
        TangleTableHeaderCell("Album", Modifier.width(146.dp))
        TangleTableHeaderCell("Duration", Modifier.width(109.dp))
        TangleTableHeaderCell("BPM", Modifier.width(63.dp))
        TangleTableHeaderCell("Rating", Modifier.width(109.dp))
        TangleTableHeaderCell("Release date", Modifier.width(94.dp))
        TangleTableHeaderCell("Comments", Modifier.width(147.dp))
    }
}

/**
 * A default CellConfig is built for each row and shared by all of its cells. The title cell shows
 * the artist as its subtitle and hands its artwork modifier to MergeSplitDialogTrackArtwork.
 */
@Composable
private fun SplitTracksTableRow(row: SplitTrackDialogRow) {
    val cellConfig = CellConfig()
    Row(
        modifier = Modifier.height(rowHeight),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TangleTableSourcesCell(sources = row.sources, cell = cellConfig, modifier = Modifier.width(80.dp))
        TangleTableTrackSummaryCell(
            title = row.title,
            subtitle = row.artist,
            cell = cellConfig,
            modifier = Modifier.width(219.dp),
        ) { artworkModifier ->
            MergeSplitDialogTrackArtwork(row.artwork, artworkModifier)
        }
        TangleTableTextCell(text = row.album, cell = cellConfig, modifier = Modifier.width(146.dp))
        // Duration and BPM use the numeric cell, while album, release date and comments use the
        // plain text cell, even though all of them receive strings from the row.
        TangleTableNumericCell(text = row.duration, cell = cellConfig, modifier = Modifier.width(109.dp))
        TangleTableNumericCell(text = row.bpm, cell = cellConfig, modifier = Modifier.width(63.dp))
        TangleTableRatingCell(rating = row.rating, cell = cellConfig, modifier = Modifier.width(109.dp))
        TangleTableTextCell(text = row.releaseDate, cell = cellConfig, modifier = Modifier.width(94.dp))
        TangleTableTextCell(text = row.comments, cell = cellConfig, modifier = Modifier.width(147.dp))
    }
}
