package com.velnoro.p3.ui.shell.library

import androidx.compose.foundation.Image
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.velnoro.wobble.ui.shell.blob.DancingBlob
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.IntOffset
import com.velnoro.app.ui.shell.library.MutableOffset
import com.velnoro.p3.domain.core.TrackSource
import com.velnoro.app.ui.shell.library.LibraryTableRowActions
import com.velnoro.app.ui.shell.library.LibraryTrackArtwork
import com.velnoro.app.ui.shell.library.LibraryTrackRowModel
import com.velnoro.music.ui.designsystem.icons.SourceKind
import androidx.compose.foundation.clickable
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.CellConfig
import com.velnoro.p3.ui.designsystem.components.CollectionTag
import com.velnoro.p3.ui.designsystem.components.TangleTableCellAlignment
import com.velnoro.p3.ui.designsystem.components.TangleTableCollectionsCell
import com.velnoro.p3.ui.designsystem.components.TangleTableNumericCell
import com.velnoro.p3.ui.designsystem.components.TangleTableRatingCell
import com.velnoro.p3.ui.designsystem.components.TangleTableSourceAction
import com.velnoro.p3.ui.designsystem.components.TangleTableSourcesCell
import com.velnoro.p3.ui.designsystem.components.TangleTableCaptureProvenanceCell
import com.velnoro.p3.ui.designsystem.components.TangleTableTextCell
import com.velnoro.p3.ui.designsystem.components.TangleTableTrackSummaryCell
import com.velnoro.p3.ui.table.TableColumn
import com.velnoro.p3.ui.table.TableColumnAlignment
import lanvera.composeapp.generated.resources.Res
import lanvera.composeapp.generated.resources.track_artwork_placeholder
import org.jetbrains.compose.resources.painterResource

/**
 * One row of the library table, as [renderTableRow] lays it out: the leading inset, then a cell per
 * visible column of [columns], read from [row]. A primary press reports to [actions] whether Shift
 * and Ctrl (Cmd on the Mac) were held; a second press within the double-tap time is a double click;
 * a secondary press opens the context menu at the pointer.
 */
@Composable
fun TableRow(
    row: LibraryTrackRowModel,
    columns: List<TableColumn>,
    isSelected: Boolean,
    isActive: Boolean,
    isPlaying: Boolean = false,
    playbackSources: List<TrackSource> = row.playbackSources,
    playbackSourceActions: Map<SourceKind, TangleTableSourceAction> = emptyMap(),
    isChild: Boolean = row.isChild,
    hasChildren: Boolean = row.hasChildren,
    isUnavailable: Boolean = row.unavailable,
    canPlay: Boolean = row.canPlay,
    isExpanded: Boolean = row.isExpanded,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    isHovered: Boolean = interactionSource.collectIsHoveredAsState().value,
    isCompact: Boolean = false,
    drawerOpen: Boolean = false,
    contextMenuSource: Any? = null,
    pressOffset: MutableOffset = remember { MutableOffset() },
    onLongPress: (IntOffset, Offset) -> Unit = { _, _ -> },
    actions: LibraryTableRowActions = LibraryTableRowActions(),
    onClick: (Boolean, Boolean) -> Unit = actions.onClick,
    onContextMenu: (IntOffset) -> Unit = actions.onContextMenu,
    onOpenDuration: ((IntOffset) -> Unit)? = actions.onPlaylistsClick,
    onOpenDateAdded: ((IntOffset) -> Unit)? = actions.onTagsClick,
    onToggleExpand: () -> Unit = actions.onExpandToggle,
    modifier: Modifier = Modifier,
) {
    val currentActions by rememberUpdatedState(actions.copy(onClick = onClick, onContextMenu = onContextMenu))
    // The playing row reads as selected, so it stands out while nothing is selected.
    val cell = CellConfig(selected = isSelected || isActive, hovered = isHovered, unavailable = isUnavailable)
    Row(
        modifier = modifier
            .hoverable(interactionSource)
            // The row's place in the window: the gestures that renderTableRow lays over it open menus from there.
            .onGloballyPositioned { pressOffset.value = it.positionInWindow() }
            // On the compact chrome renderTableRow's gestures take the taps; a secondary press is its row menu's.
            .pointerInput(row.rowKey, isCompact) {
                if (isCompact) return@pointerInput
                var lastPressMillis = Long.MIN_VALUE / 2
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        if (event.type != PointerEventType.Press) continue
                        val change = event.changes.firstOrNull() ?: continue
                        if (event.buttons.isPrimaryPressed) {
                            val keys = event.keyboardModifiers
                            currentActions.onClick(keys.isShiftPressed, keys.isCtrlPressed || keys.isMetaPressed)
                            if (change.uptimeMillis - lastPressMillis <= viewConfiguration.doubleTapTimeoutMillis) {
                                currentActions.onDoubleClick()
                            }
                            lastPressMillis = change.uptimeMillis
                        }
                    }
                }
            }
            .semantics { selected = isSelected }
            .testTag("library-row-${row.rowKey}"),
    ) {
        Box(Modifier.width(TangleDesignSystem.spacing.cellLeading()).fillMaxHeight(), contentAlignment = Alignment.Center) {
            // A track that others were combined into opens them under it.
            if (hasChildren) {
                TangleIcon(
                    if (isExpanded) AppIcons.caretDown() else AppIcons.caretRight(),
                    if (isExpanded) "Hide copies" else "Show copies",
                    Modifier.size(12.dp).clickable(onClick = onToggleExpand).testTag("library-expand-${row.rowKey}"),
                )
            }
        }
        columns.filter { it.visible }.forEach { column ->
            val cellModifier = Modifier
                .width(column.width.coerceAtLeast(column.minWidth))
                .testTag("library-cell-${row.rowKey}-${column.key}")
            val alignment =
                if (column.alignment == TableColumnAlignment.End) TangleTableCellAlignment.End else TangleTableCellAlignment.Start
            when (column.key) {
                "title" -> TangleTableTrackSummaryCell(
                    title = row.title,
                    subtitle = row.artist,
                    cell = cell,
                    modifier = cellModifier,
                    image = { imageModifier ->
                        // The playing row's artwork gives way to the blob dancing to its tempo.
                        val artwork = row.artwork
                        if (isActive && isPlaying) {
                            Box(imageModifier.testTag("library-dancing-blob-${row.rowKey}"), contentAlignment = Alignment.Center) {
                                DancingBlob(dancing = true, bpm = row.animationBpm, engaged = true, modifier = Modifier.size(32.dp))
                            }
                        } else if (artwork != null) LibraryTrackArtwork(artwork, imageModifier) else Image(
                            painter = painterResource(Res.drawable.track_artwork_placeholder),
                            contentDescription = null,
                            modifier = imageModifier,
                            contentScale = ContentScale.Crop,
                        )
                    },
                )
                "playlists" -> TangleTableCollectionsCell(row.playlists.map { CollectionTag(it.label, it.source) }, cell, cellModifier, onPositioned = onOpenDuration)
                "tags" -> TangleTableCollectionsCell(row.tags.map { CollectionTag(it.label, it.source) }, cell, cellModifier, onPositioned = onOpenDateAdded)
                // A captured track's sources, with the capture badges (the service each capture came from) under them.
                "sourceType" -> Column(cellModifier) {
                    TangleTableSourcesCell(row.sources, cell, actions = playbackSourceActions)
                    TangleTableCaptureProvenanceCell(row.captureProvenance, cell)
                }
                "starRating" -> TangleTableRatingCell(row.rating, cell, cellModifier)
                "album" -> TangleTableTextCell(row.album, cell, cellModifier, alignment)
                "color" -> TangleTableTextCell(row.color?.name.orEmpty(), cell, cellModifier, alignment)
                "bpm" -> TangleTableNumericCell(row.bpm, cell, cellModifier, alignment)
                "key" -> TangleTableNumericCell(row.key, cell, cellModifier, TangleTableCellAlignment.Start)
                "duration" -> TangleTableNumericCell(row.duration, cell, cellModifier, alignment)
                "addedAt" -> TangleTableNumericCell(row.addedOn, cell, cellModifier, alignment)
                "order" -> TangleTableNumericCell(row.orderRank?.toString().orEmpty(), cell, cellModifier, alignment)
                // An unknown column still takes its width, so the later cells stay under their headers.
                else -> TangleTableTextCell("", cell, cellModifier)
            }
        }
    }
}
