/*
 * Routes pointer input on a library table row to the caller's drag, click and context-menu
 * callbacks. Two pointerInput handlers, both keyed by key, are chained. The first starts drags
 * through detectDragGestures. The second watches raw press events for right-click menus and
 * primary or touch clicks. Both handlers first ask the two hit-test helpers whether a horizontal
 * position lands on an interactive cell. Each handler is fetched through its provider lambda at
 * event time, so the call goes to whatever the provider returns at that moment.
 */
package com.velnoro.p3.ui.shell.library

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import com.velnoro.p3.ui.designsystem.components.TangleTableSourceAction
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.playlist.ui.dnd.hoverSupported
import com.velnoro.p3.ui.table.TableColumn
import kotlin.math.roundToInt

// Drag and press handling for a library table row. When protectInteractiveCells is set,
// gestures that start over an interactive cell (a source-type action, playlists or tags)
// are left to that cell.
internal fun Modifier.dragSelectability(
    key: Long,
    columns: List<TableColumn>,
    sourceKinds: List<SourceKind>,
    sourceActions: Map<SourceKind, TangleTableSourceAction>,
    origin: Float,
    leadingPadding: Float,
    cellWidth: Float,
    cellGap: Float,
    widthScale: Float,
    canAssignPlaylists: Boolean,
    canAssignTags: Boolean,
    protectInteractiveCells: Boolean,
    onDragStarted: (Boolean) -> Unit,
    canStartDrag: () -> Boolean,
    getAnchorInWindow: () -> Offset,
    onPrimaryClick: () -> ((Boolean, Boolean) -> Unit)?,
    onContextMenu: () -> (() -> Unit)?,
    onOpenMenu: () -> ((IntOffset) -> Unit)?,
    onDragStartAt: () -> ((Offset) -> Unit)?,
    onDragMove: () -> ((Offset) -> Unit)?,
    onDragEnd: () -> (() -> Unit)?,
    onDragCancel: () -> (() -> Unit)?,
): Modifier {
    val draggableModifier = this.pointerInput(key) {
        // This check runs once, when the pointer block launches. Because the block is keyed only
        // by key, a later change to hoverSupported or to the drag-start handler does not attach or
        // remove drag detection until key changes.
        if (hoverSupported && onDragStartAt() != null) {
            detectDragGestures(
                onDragStart = { position ->
                    val overInteractiveCell = protectInteractiveCells && (
                        hitsSourceTypeColumn(
                            x = position.x,
                            columns = columns,
                            sourceKinds = sourceKinds,
                            sourceActions = sourceActions,
                            origin = origin,
                            leadingPadding = leadingPadding,
                            cellSize = cellWidth,
                            cellGap = cellGap,
                            widthScale = widthScale,
                        ) ||
                            hitsPlaylistsOrTagsColumn(
                                x = position.x,
                                columns = columns,
                                playlistsEnabled = canAssignPlaylists,
                                tagsEnabled = canAssignTags,
                                origin = origin,
                                widthScale = widthScale,
                            )
                        )
                    if (!overInteractiveCell) {
                        // A press has already reported false through onDragStarted, so a drag
                        // flips it to true.
                        onDragStarted(true)
                        // Converts the row-local position to window coordinates by adding the
                        // row's window anchor; onDrag below does the same.
                        onDragStartAt()?.invoke(getAnchorInWindow() + position)
                    }
                },
                onDragEnd = { onDragEnd()?.invoke() },
                onDragCancel = { onDragCancel()?.invoke() },
                onDrag = { change, _ ->
                    onDragMove()?.invoke(getAnchorInWindow() + change.position)
                    change.consume()
                },
            )
        }
    }

    // This second handler never consumes the press, so the drag detector above still receives the
    // same pointer stream.
    return draggableModifier
        .pointerInput(key) {
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent()
                    // Only presses matter here; moves and releases are left to the drag detector.
                    if (event.type != PointerEventType.Press) continue
                    // Only the first pointer change is hit-tested, even when several pointers are
                    // down.
                    val change = event.changes.firstOrNull() ?: continue
                    val x = change.position.x
                    if (protectInteractiveCells && (
                            hitsSourceTypeColumn(
                                x = x,
                                columns = columns,
                                sourceKinds = sourceKinds,
                                sourceActions = sourceActions,
                                origin = origin,
                                leadingPadding = leadingPadding,
                                cellSize = cellWidth,
                                cellGap = cellGap,
                                widthScale = widthScale,
                            ) ||
                                hitsPlaylistsOrTagsColumn(
                                    x = x,
                                    columns = columns,
                                    playlistsEnabled = canAssignPlaylists,
                                    tagsEnabled = canAssignTags,
                                    origin = origin,
                                    widthScale = widthScale,
                                )
                            )
                    ) {
                        continue
                    }
                    // Secondary is checked before primary, so a press with both buttons down opens
                    // a menu and does not select.
                    if (event.buttons.isSecondaryPressed) {
                        val position = getAnchorInWindow() + change.position
                        val openMenu = onOpenMenu()
                        if (openMenu != null) {
                            // Rounds the window position to whole pixels, for example (120.6,
                            // 40.4) becomes IntOffset(121, 40). The positioned menu is preferred,
                            // and onContextMenu is the fallback only when no positioned menu is
                            // supplied.
                            openMenu(IntOffset(position.x.roundToInt(), position.y.roundToInt()))
                        } else {
                            onContextMenu()?.invoke()
                        }
                    } else if (isPrimaryOrTouchPressed(event)) {
                        // This runs even when canStartDrag() is false; that check only gates the
                        // click callback.
                        onDragStarted(false)
                        if (canStartDrag()) {
                            // The click callback receives the shift and ctrl state, in that order.
                            onPrimaryClick()?.invoke(
                                event.keyboardModifiers.isShiftPressed,
                                event.keyboardModifiers.isCtrlPressed,
                            )
                        }
                    }
                }
            }
        }
}

/**
 * Counts a mouse primary button, or any pressed pointer that is not a mouse, such as touch or
 * stylus.
 */
fun isPrimaryOrTouchPressed(event: PointerEvent): Boolean =
    event.buttons.isPrimaryPressed ||
        event.changes.any { change ->
            change.pressed && change.type != PointerType.Mouse
        }

// True when x lies over a source icon, in the source-type column, that has a settings action.
private fun hitsSourceTypeColumn(
    x: Float,
    columns: List<TableColumn>,
    sourceKinds: List<SourceKind>,
    sourceActions: Map<SourceKind, TangleTableSourceAction>,
    origin: Float,
    leadingPadding: Float,
    cellSize: Float,
    cellGap: Float,
    widthScale: Float,
): Boolean {
    // Running x offset of the visible columns scanned so far, measured from origin.
    var cursor = 0f
    for (column in columns.filter { it.visible }) {
        // A column never counts as narrower than its minimum; for example, width 40 with minWidth
        // 48 and widthScale 2 gives 96.
        val width = column.width.coerceAtLeast(column.minWidth).value * widthScale
        // Only the first column with this key is examined; once it is found, no later column is
        // checked.
        if (column.key == "sourceType") {
            // Kinds without a click action are skipped but still keep their index slot, so the
            // icons after them do not shift left.
            sourceKinds.forEachIndexed { index, kind ->
                sourceActions[kind]?.onClick ?: return@forEachIndexed
                // Example: origin 10, cursor 100, leadingPadding 4, index 2, cellSize 20 and
                // cellGap 6 give start 166 and end 186.
                val start = origin + cursor + leadingPadding + index * (cellSize + cellGap)
                val end = start + cellSize
                // Both edges are inclusive; a point in the gap between icons misses.
                if (x >= start && x <= end) {
                    return true
                }
            }
            return false
        }
        cursor += width
    }
    return false
}

// True when x lies over an enabled playlists or tags column.
private fun hitsPlaylistsOrTagsColumn(
    x: Float,
    columns: List<TableColumn>,
    playlistsEnabled: Boolean,
    tagsEnabled: Boolean,
    origin: Float,
    widthScale: Float,
): Boolean {
    var cursor = 0f
    for (column in columns.filter { it.visible }) {
        val width = column.width.coerceAtLeast(column.minWidth).value * widthScale
        // Any other column key is never treated as interactive.
        val enabled = when (column.key) {
            "playlists" -> playlistsEnabled
            "tags" -> tagsEnabled
            else -> false
        }
        if (enabled) {
            // Example: with origin 0, a visible 100-wide title column and then an 80-wide
            // playlists column at scale 1, the playlists span is 100..180, and x = 100 counts as a
            // hit.
            val start = origin + cursor
            val end = start + width
            if (x >= start && x <= end) {
                return true
            }
        }
        // The cursor also advances past disabled columns, so the spans follow the visible layout.
        cursor += width
    }
    return false
}
