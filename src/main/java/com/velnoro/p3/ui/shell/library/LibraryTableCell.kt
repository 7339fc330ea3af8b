/*
 * Draws one cell of a library track table by picking a design-system cell component from the
 * column's string key and filling it from a LibraryTrackRowModel. Every branch uses the same
 * CellConfig for height. Most branches share one modifier that fixes the cell's width and test
 * tag. Callbacks for expanding a row, adding to a playlist or tag, and acting on a source are
 * passed straight through to the chosen cell. The title cell's trailing slot delegates to
 * LibraryTitleActions, which gets the playing track id, the track's sources and the remove,
 * unlink, expanded and dragging flags.
 */
package com.velnoro.p3.ui.shell.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import com.velnoro.p3.domain.core.TrackSource
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.CellConfig
import com.velnoro.p3.ui.designsystem.components.TangleTableCaptureProvenanceCell
import com.velnoro.p3.ui.designsystem.components.TangleTableCellAlignment
import com.velnoro.p3.ui.designsystem.components.TangleTableCollectionsCell
import com.velnoro.p3.ui.designsystem.components.TangleTableNumericCell
import com.velnoro.p3.ui.designsystem.components.TangleTableRatingCell
import com.velnoro.p3.ui.designsystem.components.TangleTableRowHeight
import com.velnoro.p3.ui.designsystem.components.TangleTableSourceAction
import com.velnoro.p3.ui.designsystem.components.TangleTableSourcesCell
import com.velnoro.p3.ui.designsystem.components.TangleTableTextCell
import com.velnoro.p3.ui.designsystem.components.TangleTableTrackSummaryCell
import com.velnoro.music.ui.designsystem.icons.CaptureProviderIcons
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.p3.ui.designsystem.tokens.PaletteColors
import com.velnoro.p3.ui.screens.tracks.uimodel.normalizeText
import com.velnoro.p3.ui.table.TableColumn

private val ChildRowSpacing = TangleTableRowHeight

/** Renders one cell of a library table row, chosen by the column's key. */
@Composable
private fun LibraryTableCell(
    column: TableColumn,
    row: LibraryTrackRowModel,
    config: CellConfig,
    playingTrackId: Long?,
    trackSources: List<TrackSource>,
    showRemove: Boolean,
    showUnlink: Boolean,
    isHovered: Boolean,
    isExpanded: Boolean,
    isDragging: Boolean = false,
    onToggleExpanded: () -> Unit,
    onAddToPlaylist: (IntOffset) -> Unit,
    onAddToTag: (IntOffset) -> Unit,
    sourceActions: Map<SourceKind, TangleTableSourceAction>,
) {
    // The width is the column's width but never less than its minimum: a 40dp column with a 64dp
    // minimum draws at 64dp. The test tag joins the row key and column key, so each row and column
    // pair gets its own tag.
    val cellModifier = Modifier
        .width(column.width.coerceAtLeast(column.minWidth))
        .fillMaxHeight()
        .testTag("library-cell-${row.rowKey}-${column.key}")
    // A row counts as top level only when it has no parent key. That flag goes to text-style
    // cells, while the title's indent is chosen separately from row.isChild.
    val isTopLevel = row.parentKey == null

    // Keys are matched as exact strings. Any key not listed falls to the else branch, which draws
    // an empty text cell at the normal width, so the row still keeps a cell for that column.
    when (column.key) {
        "title" -> TangleTableTrackSummaryCell(
            title = row.title,
            artist = row.artist,
            height = config,
            paddingStart = if (row.isChild) {
                // Child rows get the larger start padding so they sit indented under their parent.
                TangleDesignSystem.spacing.large
            } else {
                // Rows that are not children use medium padding.
                TangleDesignSystem.spacing.medium
            },
            modifier = cellModifier,
            isTopLevel = isTopLevel,
            trailing = { trailingModifier ->
                LibraryTitleActions(
                    row,
                    playingTrackId,
                    trackSources,
                    showRemove,
                    showUnlink,
                    onToggleExpanded,
                    isExpanded,
                    isDragging,
                    trailingModifier,
                )
            },
        )
        "album" -> TangleTableTextCell(
            text = row.album,
            height = config,
            modifier = cellModifier,
            alignment = column.alignment.toCellAlignment(),
            isTopLevel = isTopLevel,
        )
        "playlists" -> TangleTableCollectionsCell(
            collections = playlistChips(row.playlists),
            height = config,
            modifier = cellModifier,
            addLabel = "Add to playlist",
            onAdd = onAddToPlaylist,
        )
        "tags" -> TangleTableCollectionsCell(
            collections = tagChips(row.tags),
            height = config,
            modifier = cellModifier,
            addLabel = "Add to tag",
            onAdd = onAddToTag,
        )
        "sourceType" -> {
            // This branch runs for every row, whether or not capture kind and capture provider
            // are set. Sources and provenance badges stack
            // top-aligned in one column.
            Column(
                modifier = cellModifier.fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The source icons are drawn for every row, even when the row has no capture
                // provenance.
                TangleTableSourcesCell(
                    sourceKinds = row.sourceKinds,
                    height = config,
                    actions = sourceActions,
                )
                // With an empty provenance list no badge component is added at all, so the column
                // holds only the sources.
                if (row.captureProvenance.isNotEmpty()) {
                    // Clicking a provenance badge hands that badge to copyIfNotBlank.
                    TangleTableCaptureProvenanceCell(
                        badges = row.captureProvenance,
                        height = config,
                        onBadgeClick = { badge -> copyIfNotBlank(badge) },
                    )
                }
            }
        }
        "starRating" -> TangleTableRatingCell(
            rating = row.rating,
            height = config,
            modifier = cellModifier,
        )
        "color" -> TangleTableTextCell(
            text = row.color?.name.orEmpty(),
            height = config,
            modifier = cellModifier,
            swatchColor = row.color?.let { PaletteColors.instance.colorAt(it.id) },
            isTopLevel = isTopLevel,
        )
        "captureType" -> TangleTableTextCell(
            text = captureTypeLabel(row),
            height = config,
            modifier = cellModifier,
            alignment = column.alignment.toCellAlignment(),
            isTopLevel = isTopLevel,
        )
        "captureOrigin" -> row.captureProvider?.let { provider ->
            val author = row.captureAuthorHandle.normalizeText()
            // This branch only draws when captureProvider is non-null. With a null provider, let
            // returns null and the branch emits nothing, so the shared width modifier is never
            // applied for that row. The author handle is run through normalizeText and may come
            // back null.
            Row(
                modifier = cellModifier,
                horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The badge only gets a click action when the source URL is present and not blank;
                // that action copies the URL. A null, empty or whitespace-only URL passes null, so
                // the badge has no click handler.
                CaptureProviderIcons.instance.Badge(
                    provider = provider,
                    onClick = row.captureSourceUrl?.takeIf { it.isNotBlank() }?.let { url -> { copyText(url) } },
                )
                // The author text is shown only when the normalized handle is non-null.
                author?.let {
                    // weight(1f) lets the author text take the width left in the Row after the
                    // provider badge and the small spacing.
                    TangleTableTextCell(
                        text = it,
                        height = config,
                        modifier = Modifier.weight(1f),
                        isTopLevel = isTopLevel,
                    )
                }
            }
        }
        "duration" -> TangleTableNumericCell(
            value = row.duration,
            height = config,
            modifier = cellModifier,
            alignment = column.alignment.toCellAlignment(),
        )
        "bpm" -> TangleTableNumericCell(
            value = row.bpm,
            height = config,
            modifier = cellModifier,
            alignment = column.alignment.toCellAlignment(),
        )
        "key" -> TangleTableNumericCell(
            value = row.key,
            height = config,
            modifier = cellModifier,
            alignment = TangleTableCellAlignment.Start,
        )
        "order" -> TangleTableNumericCell(
            value = row.orderRank?.toString().orEmpty(),
            height = config,
            modifier = cellModifier,
            alignment = column.alignment.toCellAlignment(),
        )
        "addedAt" -> TangleTableNumericCell(
            value = row.addedOn,
            height = config,
            modifier = cellModifier,
            alignment = column.alignment.toCellAlignment(),
        )
        else -> TangleTableTextCell(
            text = "",
            height = config,
            modifier = cellModifier,
            isTopLevel = isTopLevel,
        )
    }
}
