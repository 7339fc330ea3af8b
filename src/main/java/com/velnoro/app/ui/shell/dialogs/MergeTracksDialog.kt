/*
 * Shows a dialog that lets the user pick, from a list of tracks, the one whose details win in a
 * merge, and reports that track's id through onMerge. MergeTracksDialog owns the selected id and
 * the similarity analysis derived from it. On compact chrome it hands both to
 * CompactMergeTracksBody; otherwise it lays out a horizontally scrolling table of
 * MergeTracksTableHeader, then one MergeTracksTableRow per track, or MergeTracksLoadingRows while
 * loading. Clicking a row writes its id back into the selection, which recomputes the similarity
 * labels and warning. The header, data rows and skeleton rows each list the same ten column widths
 * in the same order, so a column change must be made in all three.
 */
package com.velnoro.app.ui.shell.dialogs

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.CellConfig
import com.velnoro.p3.ui.designsystem.components.TangleCallout
import com.velnoro.p3.ui.designsystem.components.TangleCalloutAppearance
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleDialogInsetOptions
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth
import com.velnoro.p3.ui.designsystem.components.TangleTableHeaderCell
import com.velnoro.p3.ui.designsystem.components.TangleTableInputCell
import com.velnoro.p3.ui.designsystem.components.TangleTableLoadingInputCell
import com.velnoro.p3.ui.designsystem.components.TangleTableLoadingTrackSummaryCell
import com.velnoro.p3.ui.designsystem.components.TangleTableLoadingValueCell
import com.velnoro.p3.ui.designsystem.components.TangleTableNumericCell
import com.velnoro.p3.ui.designsystem.components.TangleTableRatingCell
import com.velnoro.p3.ui.designsystem.components.TangleTableSourcesCell
import com.velnoro.p3.ui.designsystem.components.TangleTableTextCell
import com.velnoro.p3.ui.designsystem.components.TangleTableTrackSummaryCell
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.components.horizontalDragScroll
import com.velnoro.p3.ui.designsystem.components.rememberTangleTableSkeletonColor
import com.velnoro.p3.ui.designsystem.components.rowHeight
import com.velnoro.p3.ui.designsystem.modifiers.clickableNoIndication
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals.chromeLocal

/**
 * Shared by the header, data rows and skeleton rows so the Similarity column lines up in all
 * three; the other widths are repeated as literals and must be kept equal by hand.
 */
private val SimilarityColumnWidth = 160.dp

/**
 * Merge more than one track into a single track. The selected row decides which details are used.
 */
@Composable
fun MergeTracksDialog(
    tracks: List<Track2>,
    isLoading: Boolean,
    isSaving: Boolean,
    onDismiss: () -> Unit,
    onMerge: (primaryTrackId: Long) -> Unit,
) {
    // Row models are rebuilt only when the tracks key changes, not when the selection or the
    // loading flags change.
    val rows = remember(tracks) { tracks.map { it.toMergeDialogTrackRow() } }

    // Keyed on tracks, so a new list resets the choice to its first track. An empty list gives
    // null, which keeps the merge button disabled and makes onPrimary do nothing.
    var selectedId by remember(tracks) { mutableStateOf(tracks.firstOrNull()?.id) }
    // Recomputed whenever the list or the selected id changes, so labels and warning always
    // describe the current selection. The result is read for its labels map, keyed by track id,
    // and its nullable warning.
    val similairy = remember(tracks, selectedId) { buildMergeSimilarityAnalysis(tracks, selectedId) }
    // This one check picks the title text, the insets and the whole body layout below.
    val isCompact = chromeLocal.current == ShellChrome.Compact

    // With 3 tracks the compact title reads "Merge 3 tracks" and the wide one reads "Merge
    // tracks". The footer label always carries the count.
    TangleDialog(
        header = TangleDialogHeader(
            title = if (isCompact) "Merge ${tracks.size} tracks" else "Merge tracks",
            subtitle =
                "Merge these tracks into one track in Tangle. It will appear once in your " +
                    "library with unified details and lists. You can still expand it to see " +
                    "each source version, and split it later.",
        ),
        onDismiss = onDismiss,
        width = TangleDialogWidth.Wide,
        bodyMode = TangleDialogBodyMode.Inset,
        // The wide table layout drops the inset padding; compact keeps the defaults.
        insets = if (isCompact) {
            TangleDialogInsetOptions()
        } else {
            TangleDialogInsetOptions(contentPadding = PaddingValues())
        },
        body = {
            if (isCompact) {
                // The compact body gets the same rows, analysis and selection, and its
                // onSelectWinner writes into the same selectedId as the table rows.
                CompactMergeTracksBody(
                    tracks = rows,
                    loading = isLoading,
                    similarity = similairy,
                    selectedWinnerId = selectedId,
                    onSelectWinner = { selectedId = it },
                )
            } else {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.medium),
                ) {
                    TangleText(
                        text = "Use details from",
                        style = TangleDesignSystem.typography.bodyMedium,
                        color = DesignColors.DarkTheme.DarkPrimary.tone6,
                        modifier = Modifier.padding(horizontal = TangleDesignSystem.spacing.small),
                    )

                    // The same state goes to horizontalDragScroll on the Box and to
                    // horizontalScroll on the inner Column, so both act on one scroll position.
                    // Because the header and every row sit in that one Column, they scroll
                    // sideways together and their columns stay aligned.
                    val hScroll = rememberScrollState()
                    Box(modifier = Modifier.fillMaxWidth().horizontalDragScroll(hScroll, true)) {
                        Column(modifier = Modifier.fillMaxWidth().horizontalScroll(hScroll)) {
                            MergeTracksTableHeader()

                            // While loading, three fixed skeleton rows replace the data. The
                            // selection still exists, but it can't be changed from the table.
                            if (isLoading) {
                                MergeTracksLoadingRows()
                            } else {
                                // A track with no entry in labels gets an empty Similarity cell.
                                // The row is still drawn and can still be selected.
                                rows.forEach { row ->
                                    val sim = similairy.labels[row.trackId].orEmpty()
                                    val isSelected = selectedId == row.trackId

                                    MergeTracksTableRow(
                                        row = row,
                                        similarity = sim,
                                        selected = isSelected,
                                        onClick = { selectedId = row.trackId },
                                    )
                                }
                            }
                        }
                    }

                    // The warning is hidden while loading, even if the analysis already holds one.
                    // The info callout below is shown in both states.
                    if (!isLoading) {
                        similairy.warning?.let { warning ->
                            TangleCallout(
                                text = warning,
                                appearance = TangleCalloutAppearance.Warning,
                                modifier = Modifier
                                    .padding(horizontal = TangleDesignSystem.spacing.small)
                                    .testTag("merge-tracks-similarity-warning"),
                            )
                        }
                    }

                    // The top padding separates it from the table or the warning, whichever comes
                    // last; the horizontal padding matches the other text in the body.
                    TangleCallout(
                        text = "When details differ, the selected track’s details are used. Missing details are filled from one of the other tracks when available.",
                        appearance = TangleCalloutAppearance.Info,
                        modifier = Modifier
                            .padding(
                                start = TangleDesignSystem.spacing.small,
                                top = TangleDesignSystem.spacing.medium,
                                end = TangleDesignSystem.spacing.small,
                            ),
                    )
                }
            }
        },
        footer = TangleDialogFooter(
            primaryLabel = "Merge ${tracks.size} tracks",
            primaryModifier = Modifier.testTag("merge-tracks-confirm"),
            onPrimary = { selectedId?.let(onMerge) },
            primaryEnabled = !isSaving && !isLoading && selectedId != null,
            dismissLabel = "Cancel",
            onDismiss = onDismiss,
        ),
    )
}

@Composable
private fun MergeTracksTableHeader() {
    // The header cells add up to 1420 dp (44+112+280+160+200+80+80+112+112+240). That is the
    // table's full width, which is why the table scrolls horizontally.
    Row(
        modifier = Modifier.height(36.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // This blank header sits above the selection-input column of the rows.
        TangleTableHeaderCell(text = "", modifier = Modifier.width(44.dp))
        TangleTableHeaderCell(text = "Sources", modifier = Modifier.width(112.dp))
        TangleTableHeaderCell(text = "Title", modifier = Modifier.width(280.dp))
        TangleTableHeaderCell(text = "Similarity", modifier = Modifier.width(SimilarityColumnWidth))
        TangleTableHeaderCell(text = "Album", modifier = Modifier.width(200.dp))
        TangleTableHeaderCell(text = "Duration", modifier = Modifier.width(80.dp))
        TangleTableHeaderCell(text = "BPM", modifier = Modifier.width(80.dp))
        TangleTableHeaderCell(text = "Rating", modifier = Modifier.width(112.dp))
        TangleTableHeaderCell(text = "Release date", modifier = Modifier.width(112.dp))
        TangleTableHeaderCell(text = "Comments", modifier = Modifier.width(240.dp))
    }
}

@Composable
private fun MergeTracksTableRow(
    row: MergeTrackDialogRow,
    similarity: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Keyed on trackId, so the hover state belongs to the track and not to its position in the
    // list.
    val interaction = remember(row.trackId) { MutableInteractionSource() }
    val rowHovered by interaction.collectIsHoveredAsState()
    // One config is passed to every cell, so the whole row shows selected and hovered together.
    val cellConfig = CellConfig(
        selected = selected,
        hovered = rowHovered,
    )
    // Hover and click are attached to the Row itself, so a click anywhere in the row selects it,
    // not only a click on the input cell.
    Row(
        modifier = Modifier
            .height(rowHeight)
            .hoverable(interaction)
            .clickableNoIndication(onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Checked mirrors selected. Since the dialog keeps a single selectedId, at most one row is
        // checked at a time, like a radio group.
        TangleTableInputCell(
            checked = selected,
            cell = cellConfig,
            modifier = Modifier.width(44.dp),
        )
        TangleTableSourcesCell(
            modifier = Modifier.width(112.dp),
            sources = row.sources,
            cell = cellConfig,
        )

        // The cell supplies the modifier for the artwork slot, and it is passed straight to
        // MergeSplitDialogTrackArtwork.
        TangleTableTrackSummaryCell(
            title = row.title,
            subtitle = row.artist,
            cell = cellConfig,
            modifier = Modifier.width(280.dp),
            image = { artworkModifier ->
                MergeSplitDialogTrackArtwork(row.artwork, modifier = artworkModifier)
            },
        )

        // Shows the label looked up for this track, or an empty string when there is none.
        TangleTableTextCell(
            text = similarity,
            modifier = Modifier.width(SimilarityColumnWidth),
            cell = cellConfig,
        )
        TangleTableTextCell(
            text = row.album,
            modifier = Modifier.width(200.dp),
            cell = cellConfig,
        )

        // Duration and BPM come already formatted as text in the row model.
        TangleTableNumericCell(
            modifier = Modifier.width(80.dp),
            text = row.duration,
            cell = cellConfig,
        )
        TangleTableNumericCell(
            modifier = Modifier.width(80.dp),
            text = row.bpm,
            cell = cellConfig,
        )
        // The rating is passed as the row model holds it; the cell decides how to draw it.
        TangleTableRatingCell(
            modifier = Modifier.width(112.dp),
            rating = row.rating,
            cell = cellConfig,
        )
        TangleTableTextCell(
            text = row.releaseDate,
            modifier = Modifier.width(112.dp),
            cell = cellConfig,
        )
        TangleTableTextCell(
            text = row.comments,
            modifier = Modifier.width(240.dp),
            cell = cellConfig,
        )
    }
}

@Composable
private fun MergeTracksLoadingRows() {
    // One skeleton color is computed here and shared by every placeholder cell in all three rows.
    val skeletonColor = rememberTangleTableSkeletonColor()
    // The count is fixed at three, whatever the number of tracks. The cell order and widths match
    // MergeTracksTableRow column for column.
    repeat(3) {
        Row(
            modifier = Modifier.height(rowHeight),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            TangleTableLoadingInputCell(
                skeletonColor = skeletonColor,
                modifier = Modifier.width(44.dp),
            )
            TangleTableLoadingValueCell(
                skeletonColor = skeletonColor,
                modifier = Modifier.width(112.dp),
            )
            // An empty artwork slot leaves the image area blank in placeholder rows.
            TangleTableLoadingTrackSummaryCell(
                skeletonColor = skeletonColor,
                modifier = Modifier.width(280.dp),
                artworkContent = {},
            )
            TangleTableLoadingValueCell(
                skeletonColor = skeletonColor,
                modifier = Modifier.width(SimilarityColumnWidth),
            )
            TangleTableLoadingValueCell(
                skeletonColor = skeletonColor,
                modifier = Modifier.width(200.dp),
            )
            TangleTableLoadingValueCell(
                skeletonColor = skeletonColor,
                modifier = Modifier.width(80.dp),
            )
            TangleTableLoadingValueCell(
                skeletonColor = skeletonColor,
                modifier = Modifier.width(80.dp),
            )
            TangleTableLoadingValueCell(
                skeletonColor = skeletonColor,
                modifier = Modifier.width(112.dp),
            )
            TangleTableLoadingValueCell(
                skeletonColor = skeletonColor,
                modifier = Modifier.width(112.dp),
            )
            TangleTableLoadingValueCell(
                skeletonColor = skeletonColor,
                modifier = Modifier.width(240.dp),
            )
        }
    }
}
