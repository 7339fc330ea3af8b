/*
 * Draws the library table's header row: one cell per visible column that can sort, be dragged to
 * reorder and open a right-click menu, plus resize strips between columns. LibraryTableHeader
 * keeps a local copy of the columns. A drag or resize gesture holds its own working list, and the
 * header draws that list instead of the copy while the gesture runs. When a gesture or menu action
 * finishes, the list goes through commitColumns, which records a pending commit so the incoming
 * columns parameter cannot overwrite it before the caller passes it back. Cells and the floating
 * dragged cell both draw through LibraryTableHeaderVisual, and pure helpers work out the sort
 * cycle, dividers, menu placement and drag reordering.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import com.velnoro.p3.domain.sort.SortDirection
import com.velnoro.p3.domain.sort.SortState
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleMenu
import com.velnoro.p3.ui.designsystem.components.TangleMenuItem
import com.velnoro.p3.ui.designsystem.components.TangleMenuSection
import com.velnoro.p3.ui.designsystem.components.TangleTableHeaderAlignment
import com.velnoro.p3.ui.designsystem.components.TangleTableHeaderCell
import com.velnoro.p3.ui.designsystem.components.TangleTableHeaderSortDirection
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.modifiers.pressable
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens
import com.velnoro.p3.ui.table.TableColumn
import com.velnoro.p3.ui.table.TableColumnAlignment
import kotlin.math.roundToInt

private val HeaderHeight = 36.dp
private val HeaderRowHeight = HeaderHeight
/**
 * Width of the invisible grab strip on each column boundary; HeaderResizeTarget centres it by
 * shifting left by half this width.
 */
private val ResizeHandleWidth = 8.dp
val HeaderPadding: Dp = SizeTokens.ComponentPaddings.size3

/**
 * Cycles title ascending, title descending, artist ascending, artist descending, then SortState()
 * with its defaults; any state outside those four, such as a sort on another key, restarts at
 * title ascending.
 */
fun nextSortState(current: SortState): SortState =
    when {
        current.key == "title" && current.direction == SortDirection.ASCENDING ->
            current.copy(direction = SortDirection.DESCENDING)
        current.key == "title" && current.direction == SortDirection.DESCENDING ->
            SortState("artist", SortDirection.ASCENDING)
        current.key == "artist" && current.direction == SortDirection.ASCENDING ->
            current.copy(direction = SortDirection.DESCENDING)
        current.key == "artist" && current.direction == SortDirection.DESCENDING ->
            SortState()
        else -> SortState("title", SortDirection.ASCENDING)
    }

// Without its own artist column, the title column stands in for the artist sort.
private fun displayColumn(column: TableColumn, sort: SortState, useArtistDisplayForTitle: Boolean): TableColumn =
    if (column.key == "title" && useArtistDisplayForTitle && sort.key == "artist") {
        // Only the title text changes; the key stays "title", so widths, drag keys and sort
        // comparisons still use the title column.
        column.copy(title = "Artist")
    } else {
        column
    }

/**
 * Returns the bottom edge of the lazy item with the given key inside the list viewport, or 0 when
 * that item is not laid out. For example, offset -20 and size 36 give 16, while offset -50 gives
 * -14, which is clamped to 0.
 */
fun itemEndOffset(
    items: List<LazyListItemInfo>,
    key: Any = "library-table-header",
): Int {
    val item = items.firstOrNull { it.key == key } ?: return 0
    return (item.offset + item.size).coerceAtLeast(0)
}

/**
 * onColumnsPreview gets every intermediate width while a resize is being dragged. onColumnsChange
 * gets a list only when a drag or resize ends or a menu action runs.
 */
@Composable
fun LibraryTableHeader(
    columns: List<TableColumn>,
    sort: SortState,
    onSortChange: (SortState) -> Unit,
    onColumnsChange: (List<TableColumn>) -> Unit,
    onColumnsPreview: (List<TableColumn>) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // Key of the column whose right-click menu is open; null means no popup is shown.
    var contextMenuColumn by remember { mutableStateOf<String?>(null) }
    // Window coordinates of the right-click, used to place the popup.
    var headerContextPosition by remember { mutableStateOf(IntOffset.Zero) }
    // Seeded from columns once, because remember has no key; later outside changes reach it only
    // through the effect below.
    var localColumns by remember { mutableStateOf(columns) }
    // Holds the list just handed to onColumnsChange together with the columns value that was
    // current then, so the effect can tell the echoed list from the stale one.
    var pendingColumnsCommit by remember { mutableStateOf<PendingColumnsCommit?>(null) }
    // Keys of resize strips under the pointer, each in the form "<columnKey>:boundary" as built by
    // HeaderResizeTarget.
    var hoveredResizeHandles by remember { mutableStateOf(emptySet<String>()) }
    var resizingColumn by remember { mutableStateOf<ColumnResizeState?>(null) }
    var dragState by remember { mutableStateOf<ColumnDragState?>(null) }

    // Takes new columns from outside unless a gesture is running or our own commit is still on its way back.
    LaunchedEffect(columns, resizingColumn == null, dragState == null, pendingColumnsCommit) {
        if (resizingColumn == null && dragState == null) {
            val pending = pendingColumnsCommit
            // With no pending commit, any outside change is adopted directly.
            if (pending == null && columns != localColumns) {
                localColumns = columns
            } else if (pending != null && columns == pending.columns) {
                pendingColumnsCommit = null
            } else if (pending != null && columns != pending.previousColumns) {
                pendingColumnsCommit = null
                localColumns = columns
            }
        }
    }

    // Sets pendingColumnsCommit and localColumns before calling out, so the header shows the new
    // list at once and the effect ignores the old columns until the echo comes back.
    fun commitColumns(updated: List<TableColumn>) {
        pendingColumnsCommit = PendingColumnsCommit(updated, columns)
        localColumns = updated
        onColumnsChange(updated)
    }

    // An active drag list takes priority over an active resize list, which takes priority over the
    // local copy.
    val displayColumnsForHeader = dragState?.columns ?: resizingColumn?.columns ?: localColumns
    // Cell pointer handlers keep the onContextMenu lambda from when they started, so that lambda
    // reads the current list through this state rather than a captured value.
    val latestColumnsState = rememberUpdatedState(displayColumnsForHeader)
    val visibleColumns = displayColumnsForHeader.filter { it.visible }
    // Checks all columns, hidden ones included; only when no artist column exists at all does the
    // title header stand in for artist.
    val useArtistDisplayForTitle = displayColumnsForHeader.none { it.key == "artist" }
    val showDividers = showHeaderDividers(isHovered, resizingColumn != null)
    val density = LocalDensity.current

    Box(
        modifier = modifier
            .height(HeaderRowHeight)
            .clipToBounds()
            .background(DesignColors.Surface.Elevated.fill)
            .hoverable(interactionSource = interactionSource)
            .testTag("library-table-header"),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Leading spacer; the same cellLeading width is added to the resize offsets and the
            // drag overlay so they line up with the cells.
            Box(
                modifier = Modifier
                    .width(TangleDesignSystem.spacing.cellLeading())
                    .fillMaxHeight()
                    .background(DesignColors.Surface.Elevated.fill),
            )
            visibleColumns.forEachIndexed { index, column ->
                val headerColumn = displayColumnsForHeader.firstOrNull { it.key == column.key } ?: column
                // Divider flags depend only on position among visible columns, so hidden columns
                // never count as a neighbour.
                val dividers = headerDividerVisibility(
                    visibleColumns.map { visible ->
                        displayColumnsForHeader.firstOrNull { it.key == visible.key } ?: visible
                    },
                    index,
                )
                // Keying by column key keeps each cell's hover source, stored window position and
                // pointer handlers attached to its column when the order changes during a drag.
                key(column.key) {
                    val showStartDivider = showDividers && dividers.showStart
                    val showEndDivider = showDividers && dividers.showEnd
                    // Resize strips sit at a column's right edge and are named "<key>:boundary",
                    // so the prefix test highlights the column to the left of a hovered strip.
                    val resizeHighlighted = resizingColumn?.key == column.key ||
                        hoveredResizeHandles.any { it.startsWith(column.key + ":") }
                    // The dragged column's cell goes transparent while the overlay below draws it
                    // at the pointer.
                    val isDragging = dragState?.key == column.key
                    LibraryTableHeaderCell(
                        column = headerColumn,
                        sort = sort,
                        showStartDivider = showStartDivider,
                        showEndDivider = showEndDivider,
                        resizeHighlighted = resizeHighlighted,
                        isDragging = isDragging,
                        onSortClick = {
                            onSortChange(
                                if (column.key == "title" && useArtistDisplayForTitle) {
                                    // When title stands in for artist, a title click walks the
                                    // four-step title/artist cycle instead of toggling one key.
                                    nextSortState(sort)
                                } else {
                                    sort.toggle(column.key)
                                },
                            )
                        },
                        onMoveStart = {
                            if (resizingColumn == null) {
                                // Left edge of the column, counted after the leading spacer, as
                                // the sum of the widths in dp of the visible columns before it.
                                // With widths 40 and 200 ahead of it, the drag starts at 240.
                                val startX = localColumns
                                    .filter { it.visible }
                                    .takeWhile { it.key != column.key }
                                    .sumOf { it.width.value.toDouble() }
                                // A drag cannot start during a resize; the drag copies
                                // localColumns as its working list.
                                dragState = ColumnDragState(column.key, startX.toFloat(), columns = localColumns)
                            }
                        },
                        onMove = { delta ->
                            dragState?.takeIf { it.key == column.key }?.let { drag ->
                                val moved = drag.copy(offset = drag.offset + delta)
                                // Each move adds the dp delta to the offset, then reorders the
                                // working list for the updated position, so the other cells shift
                                // while the pointer moves.
                                dragState = moved.copy(
                                    columns = reorderForDrag(moved.columns, column.key, moved.position),
                                )
                            }
                        },
                        onMoveEnd = {
                            val finalColumns = dragState?.takeIf { it.key == column.key }?.columns ?: localColumns
                            dragState = null
                            commitColumns(finalColumns)
                        },
                        onMoveCancel = { dragState = null },
                        onContextMenu = { offset ->
                            if (canOpenHeaderMenu(latestColumnsState.value, column.key)) {
                                contextMenuColumn = column.key
                                headerContextPosition = offset
                            } else {
                                contextMenuColumn = null
                            }
                        },
                        useArtistDisplayForTitle = useArtistDisplayForTitle,
                    )
                }
            }
        }

        // Resize strips are removed during a drag, so boundaries moving under the pointer cannot
        // be grabbed.
        if (dragState == null) {
            // Running x of each column's right edge. With a 16dp leading width and widths 48 and
            // 200, the strips sit at 64 and 264; the last visible column gets no strip.
            var boundaryX = TangleDesignSystem.spacing.cellLeading()
            visibleColumns.forEachIndexed { index, column ->
                boundaryX += column.width.coerceAtLeast(column.minWidth)
                if (index < visibleColumns.lastIndex && column.resizable) {
                    val key = column.key
                    HeaderResizeTarget(
                        handle = ResizingHandle(
                            key,
                            {
                                // Starts the resize from localColumns; since visibleColumns then
                                // comes from this state, the strips follow the live widths.
                                resizingColumn = ColumnResizeState(key, localColumns, columns = localColumns)
                            },
                            { delta: Float ->
                                resizingColumn?.takeIf { it.key == key }?.let { resize ->
                                    val resized = resize.resizedBy(delta)
                                    // Live widths update the header and the preview callback only;
                                    // nothing is committed until the drag ends.
                                    resizingColumn = resized
                                    onColumnsPreview(resized.columns)
                                }
                            },
                            {
                                // Only the strip that owns the current resize commits.
                                // HeaderResizeTarget also calls this on cancel, so a cancelled
                                // resize keeps the widths it reached.
                                resizingColumn?.takeIf { it.key == key }?.columns?.let { finalColumns ->
                                    resizingColumn = null
                                    commitColumns(finalColumns)
                                }
                            },
                            { handleKey: String, hovered: Boolean ->
                                hoveredResizeHandles = if (hovered) {
                                    hoveredResizeHandles + handleKey
                                } else {
                                    hoveredResizeHandles - handleKey
                                }
                            },
                        ),
                        offset = boundaryX,
                    )
                }
            }
        }

        // Drawn after the Row, so it sits on top of the cells. It always looks hovered and has no
        // dividers.
        dragState?.let { drag ->
            val dragged = drag.columns.firstOrNull { it.key == drag.key }
            if (dragged != null) {
                LibraryTableHeaderVisual(
                    column = dragged,
                    sort = sort,
                    isHovered = true,
                    showStartDivider = false,
                    showEndDivider = false,
                    resizeHighlighted = false,
                    modifier = Modifier
                        .offset(x = TangleDesignSystem.spacing.cellLeading())
                        .offset { IntOffset(with(density) { drag.position.dp.roundToPx() }, 0) }
                        .width(dragged.width.coerceAtLeast(dragged.minWidth))
                        .height(HeaderRowHeight),
                    useArtistDisplayForTitle = useArtistDisplayForTitle,
                )
            }
        }
    }

    contextMenuColumn?.let { menuColumn ->
        Popup(
            popupPositionProvider = remember(headerContextPosition) {
                // Rebuilt only when the click position changes.
                headerMenuPositionProvider(headerContextPosition)
            },
            onDismissRequest = { contextMenuColumn = null },
            properties = PopupProperties(focusable = true),
        ) {
            TangleMenu(elevated = false, testTag = "library-header-menu") {
                TangleMenuSection(null) {
                    // Title and order columns are never offered for hiding.
                    if (menuColumn != "title" && menuColumn != "order") {
                        TangleMenuItem(
                            text = "Hide column",
                            onClick = {
                                commitColumns(setColumnVisible(displayColumnsForHeader, menuColumn, false))
                                contextMenuColumn = null
                            },
                            icon = AppIcons.eyeSlash,
                        )
                    }
                    // Offered only when at least one column is hidden.
                    if (displayColumnsForHeader.any { !it.visible }) {
                        TangleMenuItem(
                            text = "Show all columns",
                            onClick = {
                                commitColumns(displayColumnsForHeader.map { it.copy(visible = true) })
                                contextMenuColumn = null
                            },
                            icon = AppIcons.eye,
                        )
                    }
                    // Offered only when hasColumnCustomizations reports changes for the displayed
                    // list.
                    if (hasColumnCustomizations(displayColumnsForHeader)) {
                        TangleMenuItem(
                            text = "Reset columns",
                            onClick = {
                                commitColumns(resetColumns(displayColumnsForHeader))
                                contextMenuColumn = null
                            },
                            icon = AppIcons.splitHorizontal,
                        )
                    }
                }
            }
        }
    }
}

/**
 * One header cell: a right-click opens the menu, a click sorts when the column is sortable, and a
 * drag reorders when it is draggable. Drag deltas are reported in dp.
 */
@Composable
private fun LibraryTableHeaderCell(
    column: TableColumn,
    sort: SortState,
    showStartDivider: Boolean,
    showEndDivider: Boolean,
    resizeHighlighted: Boolean,
    isDragging: Boolean,
    onSortClick: () -> Unit,
    onMoveStart: () -> Unit,
    onMove: (Float) -> Unit,
    onMoveEnd: () -> Unit,
    onMoveCancel: () -> Unit,
    onContextMenu: (IntOffset) -> Unit,
    useArtistDisplayForTitle: Boolean,
) {
    val density = LocalDensity.current
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // Refreshed after every layout; adding the pointer's local position to it gives window
    // coordinates for the popup.
    var positionInWindow by remember { mutableStateOf(Offset.Zero) }
    val headerColumn = displayColumn(column, sort, useArtistDisplayForTitle)
    // Also counts as sorted for the title cell when it stands for an artist sort, so the spoken
    // description matches the arrow.
    val isSorted = (sort.key == column.key ||
        column.key == "title" && useArtistDisplayForTitle && sort.key == "artist") &&
        sort.direction != SortDirection.NONE
    // The drag handler below restarts only when the key or the draggable flag changes, so it calls
    // the newest callbacks through these states.
    val latestOnMoveStart by rememberUpdatedState(onMoveStart)
    val latestOnMove by rememberUpdatedState(onMove)
    val latestOnMoveEnd by rememberUpdatedState(onMoveEnd)
    val latestOnMoveCancel by rememberUpdatedState(onMoveCancel)

    Box(
        modifier = Modifier
            .width(column.width.coerceAtLeast(column.minWidth))
            .height(HeaderRowHeight)
            .graphicsLayer { alpha = if (isDragging) 0f else 1f }
            .hoverable(interactionSource = interactionSource)
            .onGloballyPositioned { coordinates -> positionInWindow = coordinates.positionInWindow() }
            .pointerInput(column.key) {
                // Watches every pointer event for the life of the modifier and acts only on a
                // press with the secondary button.
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
                            val change = event.changes.first()
                            val windowPosition = positionInWindow + change.position
                            // This block restarts only when column.key changes, so the
                            // onContextMenu it calls is the one from when it started.
                            onContextMenu(IntOffset(windowPosition.x.roundToInt(), windowPosition.y.roundToInt()))
                            change.consume()
                        }
                    }
                }
            }
            .pointerHoverIcon(if (column.sortable) PointerIcon.Hand else PointerIcon.Default)
            .then(if (column.sortable) Modifier.pressable { onSortClick() } else Modifier)
            .pointerInput(column.key, column.draggable) {
                // Non-draggable columns install no drag detector; draggable is part of the key, so
                // changing it restarts this block.
                if (!column.draggable) return@pointerInput
                val onDragEnd = latestOnMoveEnd
                val onDragCancel = latestOnMoveCancel
                detectDragGestures(
                    onDragStart = { latestOnMoveStart() },
                    onDragEnd = onDragEnd,
                    onDragCancel = onDragCancel,
                    onDrag = { change, dragAmount ->
                        change.consume()
                        latestOnMove(with(density) { dragAmount.x.toDp() }.value)
                    },
                )
            }
            .semantics {
                role = Role.Button
                // Reads as the title, plus ", sorted ascending" or ", sorted descending" from the
                // enum name when the arrow is shown.
                contentDescription = buildString {
                    append(headerColumn.title)
                    if (isSorted) {
                        append(", sorted " + sort.direction.name.lowercase())
                    }
                }
            }
            .testTag("library-header-" + column.key),
    ) {
        LibraryTableHeaderVisual(
            column = headerColumn,
            sort = sort,
            isHovered = isHovered,
            showStartDivider = showStartDivider,
            showEndDivider = showEndDivider,
            resizeHighlighted = resizeHighlighted,
            modifier = Modifier.fillMaxHeight(),
            useArtistDisplayForTitle = useArtistDisplayForTitle,
        )
    }
}

/**
 * Maps a column and sort state to the design-system header cell. It is used both by the in-row
 * cell and by the floating drag copy.
 */
@Composable
private fun LibraryTableHeaderVisual(
    column: TableColumn,
    sort: SortState,
    isHovered: Boolean,
    showStartDivider: Boolean,
    showEndDivider: Boolean,
    resizeHighlighted: Boolean,
    modifier: Modifier = Modifier,
    useArtistDisplayForTitle: Boolean,
) {
    val headerColumn = displayColumn(column, sort, useArtistDisplayForTitle)
    val showSortArrow = (sort.key == column.key ||
        column.key == "title" && useArtistDisplayForTitle && sort.key == "artist") &&
        sort.direction != SortDirection.NONE
    TangleTableHeaderCell(
        text = headerColumn.title,
        modifier = modifier,
        alignment = if (column.alignment == TableColumnAlignment.End) {
            TangleTableHeaderAlignment.End
        } else {
            TangleTableHeaderAlignment.Start
        },
        showText = column.title.isNotEmpty(),
        showStartDivider = showStartDivider,
        showEndDivider = showEndDivider,
        highlighted = resizeHighlighted,
        sortDirection = when {
            // NONE is already excluded by showSortArrow, so every other direction except
            // DESCENDING shows as ascending.
            !showSortArrow -> null
            sort.direction == SortDirection.DESCENDING -> TangleTableHeaderSortDirection.Descending
            else -> TangleTableHeaderSortDirection.Ascending
        },
    )
}

/**
 * Invisible strip centred on a column boundary. It forwards drag deltas in dp and reports its
 * hover state to the header under "<key>:boundary".
 */
@Composable
private fun BoxScope.HeaderResizeTarget(
    handle: ResizingHandle,
    offset: Dp,
) {
    val density = LocalDensity.current
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val boundaryKey = handle.key + ":boundary"
    val latestOnResizeStart by rememberUpdatedState(handle.onResizeStart)
    val latestOnResize by rememberUpdatedState(handle.onResize)
    val latestOnResizeEnd by rememberUpdatedState(handle.onResizeEnd)

    // Runs on each hover change, including the first composition with false.
    LaunchedEffect(isHovered) {
        handle.onHoverChange(boundaryKey, isHovered)
    }
    // Removes this strip's key when it leaves composition, for example when a drag starts or the
    // column is hidden, so no highlight stays behind.
    DisposableEffect(boundaryKey) {
        onDispose { handle.onHoverChange(boundaryKey, false) }
    }

    Box(
        modifier = Modifier
            .offset { IntOffset(density.run { (offset - ResizeHandleWidth / 2).roundToPx() }, 0) }
            .fillMaxHeight()
            .width(ResizeHandleWidth)
            .testTag("library-header-resize-" + handle.key)
            .hoverable(interactionSource = interactionSource)
            .pointerHoverIcon(pointerIconFor(true))
            .pointerInput(handle.key) {
                // Cancel is routed to the end callback, so an interrupted resize still commits.
                detectDragGestures(
                    onDragStart = { latestOnResizeStart() },
                    onDragEnd = { latestOnResizeEnd() },
                    onDragCancel = { latestOnResizeEnd() },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        latestOnResize(with(density) { dragAmount.x.toDp() }.value)
                    },
                )
            },
    )
}

/**
 * The start divider is never shown. The end divider shows when another visible column follows and
 * this one is resizable; an index out of range gives neither.
 */
fun headerDividerVisibility(columns: List<TableColumn>, index: Int): HeaderDividerVisibility {
    val column = columns.getOrNull(index) ?: return HeaderDividerVisibility(false, false)
    val next = columns.getOrNull(index + 1)
    return HeaderDividerVisibility(false, next != null && column.resizable)
}

fun showHeaderDividers(isHovered: Boolean, isResizing: Boolean): Boolean = isHovered || isResizing

// The title and order columns only offer a menu when there is something to show or reset.
private fun canOpenHeaderMenu(columns: List<TableColumn>, key: String): Boolean {
    if (key == "title" || key == "order") {
        if (!columns.any { !it.visible } && !hasColumnCustomizations(columns)) {
            return false
        }
    }
    return true
}

/**
 * Ignores the anchor and clamps the click point so the popup stays inside the window. With a
 * window 800 wide and a popup 200 wide, x=700 becomes 600. When the popup is larger than the
 * window, the range collapses to 0.
 */
fun headerMenuPositionProvider(position: IntOffset): PopupPositionProvider =
    object : PopupPositionProvider {
        override fun calculatePosition(
            anchorBounds: IntRect,
            windowSize: IntSize,
            layoutDirection: LayoutDirection,
            popupContentSize: IntSize,
        ): IntOffset {
            val x = position.x.coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))
            val y = position.y.coerceIn(0, (windowSize.height - popupContentSize.height).coerceAtLeast(0))
            return IntOffset(x, y)
        }
    }

// Moves the dragged column past its neighbours while its centre crosses theirs.
fun reorderForDrag(columns: List<TableColumn>, key: String, position: Float): List<TableColumn> {
    // The order column never moves.
    if (key == "order") {
        return columns
    }
    var current = columns
    val column = columns.firstOrNull { it.key == key } ?: return columns
    // The centre uses the column's width, not its minWidth, added to the drag position in dp.
    val center = position + column.width.value / 2f
    // Moves one step per pass and repeats until nothing changes, so one fast move can pass several
    // columns.
    while (true) {
        val visible = current.filter { it.visible }
        val index = visible.indexOfFirst { it.key == key }
        if (index == -1) {
            return columns
        }
        val next = visible.getOrNull(index + 1)
        if (next != null) {
            // Left edge of the next column, equal to the sum of the widths up to and including the
            // dragged one. With widths 100, 150 and 120 and the first column dragged to 130, the
            // centre is 180, past 175 (100 + 75), so it swaps. After that, 180 is neither past 310
            // nor before 75, so the loop stops.
            val nextStart = visible.take(index + 1).sumOf { it.width.value.toDouble() }
            if (center > nextStart.toFloat() + next.width.value / 2f) {
                val moved = moveColumn(current, key, current.indexOfFirst { it.key == next.key })
                // If moveColumn returns the list unchanged, the loop stops here instead of trying
                // the same move forever.
                if (moved == current) {
                    return current
                }
                current = moved
                continue
            }
        }
        // No column to the left means nothing further can change.
        val previous = visible.getOrNull(index - 1) ?: return current
        // Left edge of the previous column: the sum of the widths of the visible columns before
        // it.
        val previousStart = visible.take(index - 1).sumOf { it.width.value.toDouble() }
        if (!(center < previousStart.toFloat() + previous.width.value / 2f)) {
            break
        }
        val moved = moveColumn(current, key, current.indexOfFirst { it.key == previous.key })
        if (moved == current) {
            return current
        }
        current = moved
    }
    return current
}
