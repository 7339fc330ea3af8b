package com.velnoro.app.ui.screens.tracks.playlist

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.paging.LoadState
import androidx.paging.compose.collectAsLazyPagingItems
import com.velnoro.app.ui.shell.library.LibraryInitialLoadingRows
import com.velnoro.app.ui.shell.library.LibraryLoadingRow
import com.velnoro.app.ui.shell.library.LibraryTableErrorRow
import com.velnoro.app.ui.shell.library.LibraryTableHeader
import com.velnoro.app.ui.shell.library.LibraryTableMessageRow
import com.velnoro.app.ui.shell.library.LibraryTableRowActions
import com.velnoro.app.ui.shell.library.TrackListHelpers
import com.velnoro.app.ui.shell.library.createLibraryColumns
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.Track
import com.velnoro.p3.domain.core.playlistKey
import com.velnoro.p3.ui.designsystem.components.rememberTangleTableSkeletonColor
import com.velnoro.p3.ui.shell.library.TableRow
import com.velnoro.p3.ui.table.TableColumn
import com.velnoro.p3.ui.table.TableColumnAlignment
import com.velnoro.playlist.ui.dnd.DragState
import com.velnoro.playlist.ui.dnd.PlaylistReorderDropRegistry
import com.velnoro.playlist.ui.dnd.rememberDragEdgeAutoScroll
import com.velnoro.playlist.ui.dnd.rememberTrackDragRootOrigin
import com.velnoro.playlist.ui.dnd.trackDragOrigin
import kotlinx.coroutines.launch
import androidx.compose.foundation.focusable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import com.velnoro.app.ui.screens.tracks.TracksScreenDependencies
import com.velnoro.app.ui.shell.library.LibraryPagingTrack
import com.velnoro.app.ui.shell.library.LibraryScrollSync
import com.velnoro.app.ui.shell.library.LibraryTableKeyboardContext
import com.velnoro.app.ui.shell.library.KeyboardScrollEffect
import com.velnoro.app.ui.shell.library.PendingKeyboardScroll
import com.velnoro.app.ui.shell.library.TapFocusHandler
import com.velnoro.app.ui.shell.library.dispatchKeyAction
import com.velnoro.p3.domain.core.TagTrackMapper
import com.velnoro.p3.domain.table.TablePresentation
import com.velnoro.p3.ui.keyboard.KeyIntent
import com.velnoro.p3.ui.keyboard.KeyScope
import com.velnoro.p3.ui.keyboard.onPreviewKey
import com.velnoro.playback.ui.screens.tracks.table.LibraryPlaybackSnapshot
import org.koin.mp.KoinPlatform

/**
 * A playlist's own view in the library workspace: [tag]'s tracks as [viewModel] pages them, in the
 * list's order unless the header sorts them. While the list keeps its own order and its source lets
 * it be reordered, a row dragged onto another row moves there (the upper half of a row puts it
 * before that row, the lower half after), together with the other selected rows when it is one of
 * them; the list scrolls when the pointer nears its edges.
 */
@Composable
fun PlaylistTracksWorkArea(
    viewModel: PlaylistViewModel,
    tag: Tag,
    tracks: TrackListViewModel,
    modifier: Modifier = Modifier,
) {
    LaunchedEffect(tag) { viewModel.selectTag(tag) }
    val items = viewModel.pagingData.collectAsLazyPagingItems()
    val sort by viewModel.currentSort.collectAsState()
    val canReorder = tag.capabilities.canReorder && sort.isManualOrder()
    var columns by remember { mutableStateOf(listOf(orderColumn()) + createLibraryColumns()) }
    // The selection is the tracks' (their occurrences in the list), which the keys move too.
    val occurrences by tracks.screen.summaryState.collectAsState()
    val selected = occurrences.selectedPlaylistOccurrenceKeys.mapTo(HashSet()) { "${it.trackId}-${it.position}" }
    var listBounds by remember { mutableStateOf<Rect?>(null) }
    val horizontalScroll = rememberScrollState()
    val listState = rememberLazyListState()
    val skeletonColor = rememberTangleTableSkeletonColor()
    val scope = rememberCoroutineScope()
    val origin = rememberTrackDragRootOrigin()

    rememberDragEdgeAutoScroll(listBounds, canReorder, { delta -> listState.scrollBy(delta) })

    /** Moves [dragged] next to [target]; the list reloads in its new order once the store has it. */
    fun reorder(dragged: List<DragState.PlaylistItem>, target: Track, placement: PlaylistReorderDropRegistry.Placement): Boolean {
        val visible = items.itemSnapshotList.items
        scope.launch { viewModel.reorderTracks(dragged, target, placement, visible, tag, sort.direction, isCustomSort = true) }
        return true
    }

    // The keys act on the list's rows as on the library's table (LibraryKeyboardHandlerKt, in its playlist scope):
    // arrows, Page Up/Down, Home/End, Ctrl+A, Delete takes the selected rows out of the list with its Undo. A tap
    // in the view gives it the focus (TapFocusHandler).
    val focus = remember { FocusRequester() }
    val scrollSync = remember { LibraryScrollSync() }
    var pendingScroll by remember { mutableStateOf<PendingKeyboardScroll?>(null) }
    KeyboardScrollEffect(listState, pendingScroll) { pendingScroll = null }
    val cursor by tracks.keyboardCursorIndex.collectAsState()
    val anchor by tracks.lastSelectedIndex.collectAsState()
    val rows = items.itemSnapshotList.items
    val rowAt = { index: Int -> rows.getOrNull(index)?.let { LibraryPagingTrack(it.track, TablePresentation(it.track), playlistRow = it) } }
    val onKey = { intent: KeyIntent ->
        val koin = KoinPlatform.getKoin()
        val deps = koin.get<TracksScreenDependencies>()
        dispatchKeyAction(
            intent,
            LibraryTableKeyboardContext(
                playlistScope = true, activePlaylist = tag, currentTag = tag, isTagOnlyScope = false,
                selectionTrackIds = occurrences.selectedPlaylistOccurrenceKeys.mapTo(HashSet()) { it.trackId },
                selectionOccurrenceKeys = occurrences.selectedPlaylistOccurrenceKeys,
                keyboardCursorIndex = cursor, lastSelectedIndex = anchor,
                snapshotTrackIds = rows.map { it.id }, snapshotPlaylistKeys = rows.map { TagTrackMapper.keyFor(it, tag) },
                trackAtIndex = rowAt, visiblePlaylistRows = rows, itemCount = items.itemCount, leadingItemCount = 0,
                isTrackLoadedAt = { rowAt(it) != null }, listState = listState, headerBounds = null,
                playbackSnapshot = LibraryPlaybackSnapshot(null, isPlaying = false),
                tracksScreenViewModel = tracks, playlistViewModel = viewModel, feedbackStore = deps.feedbackSender,
                undoController = koin.get(), coroutineScope = scope, scrollCoordinator = scrollSync,
                onPendingScroll = { pendingScroll = it }, togglePlayback = {}, playSelected = {},
                focusSearch = {}, openInspector = {}, selectedTrackForPlayback = null, removeFromTag = { _, _ -> },
            ),
        )
    }

    Column(
        modifier = modifier.fillMaxSize().trackDragOrigin(origin).testTag("playlist-tracks")
            .onPreviewKey(KeyScope.LibraryTable, onIntent = onKey).focusRequester(focus).focusable()
            .pointerInput(focus, TapFocusHandler(focus)),
    ) {
        LibraryTableHeader(
            columns = columns,
            sort = sort,
            onSortChange = viewModel::setSort,
            onColumnsChange = { columns = it },
            modifier = Modifier.horizontalScroll(horizontalScroll),
        )
        when {
            items.loadState.refresh is LoadState.Loading && items.itemCount == 0 ->
                LibraryInitialLoadingRows(columns, Modifier.horizontalScroll(horizontalScroll))
            items.loadState.refresh is LoadState.Error -> LibraryTableErrorRow(onRetry = items::retry)
            items.itemCount == 0 -> LibraryTableMessageRow(text = "“${tag.name}” has no tracks yet.", key = "playlist-empty")
            else -> LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize().onGloballyPositioned { listBounds = it.boundsInWindow() },
            ) {
                items(count = items.itemCount, key = { index -> items.peek(index)?.let(::rowKeyOf) ?: "loading-$index" }) { index ->
                    val track = items[index]
                    if (track == null) {
                        LibraryLoadingRow(columns, skeletonColor, Modifier.horizontalScroll(horizontalScroll))
                    } else {
                        val rowKey = rowKeyOf(track)
                        PlaylistRow(
                            track = track,
                            rowKey = rowKey,
                            columns = columns,
                            isSelected = rowKey in selected,
                            canReorder = canReorder,
                            onClick = { toggle ->
                                val key = TagTrackMapper.keyFor(track, tag)
                                val keys = (if (toggle) occurrences.selectedPlaylistOccurrenceKeys.toggled(key) else setOf(key)).toList()
                                tracks.selectPlaylistOccurrences(keys) { keys }
                                tracks.lastSelectedIndex.value = index
                                tracks.keyboardCursorIndex.value = index
                                focus.requestFocus()
                            },
                            onDragStart = { position ->
                                // A selected row takes the other selected rows along, in the list's order.
                                val dragged = if (rowKey in selected) {
                                    items.itemSnapshotList.items.filter { rowKeyOf(it) in selected }
                                } else {
                                    listOf(track)
                                }
                                DragState.begin(
                                    trackIds = dragged.map { it.id },
                                    items = dragged.map { it.toDragItem() },
                                    trackKeys = dragged.associate { it.id to rowKeyOf(it) },
                                    draggedKey = track.track.info.title,
                                    sourceKey = tag.playlistKey(),
                                    startOffset = position,
                                    onDrop = {
                                        PlaylistReorderDropRegistry.tryDrop()
                                        DragState.reset()
                                    },
                                )
                            },
                            onDrop = ::reorder,
                            modifier = Modifier.horizontalScroll(horizontalScroll),
                        )
                    }
                }
            }
        }
    }
}

/** One row: a drop target for reordering while the list can be reordered, and a drag handle. */
@Composable
private fun PlaylistRow(
    track: Track,
    rowKey: String,
    columns: List<TableColumn>,
    isSelected: Boolean,
    canReorder: Boolean,
    onClick: (toggle: Boolean) -> Unit,
    onDragStart: (windowPosition: Offset) -> Unit,
    onDrop: (List<DragState.PlaylistItem>, Track, PlaylistReorderDropRegistry.Placement) -> Boolean,
    modifier: Modifier,
) {
    val currentTrack by rememberUpdatedState(track)
    val currentOnDrop by rememberUpdatedState(onDrop)
    val currentOnDragStart by rememberUpdatedState(onDragStart)
    val registration = if (canReorder) {
        remember(rowKey) {
            PlaylistReorderDropRegistry.register(
                canDrop = { _, _ -> true },
                placements = setOf(PlaylistReorderDropRegistry.Placement.Before, PlaylistReorderDropRegistry.Placement.After),
                onDrop = { dragged, placement -> currentOnDrop(dragged, currentTrack, placement) },
                rowKey = rowKey,
            )
        }
    } else {
        null
    }
    DisposableEffect(registration) {
        onDispose { registration?.let(PlaylistReorderDropRegistry::unregister) }
    }
    var rowBounds by remember { mutableStateOf(Rect.Zero) }
    TableRow(
        row = remember(track) {
            TrackListHelpers.buildTrackUiModel(
                track.track,
                rowKey = rowKey,
                orderRank = track.positionEntry.position + 1,
                playlistDragItem = track.toDragItem(),
                addedEvidence = track.positionEntry,
            )
        },
        columns = columns,
        isSelected = isSelected,
        isActive = false,
        actions = LibraryTableRowActions(onClick = { _, toggle -> onClick(toggle) }),
        modifier = modifier
            .onGloballyPositioned { coordinates ->
                rowBounds = coordinates.boundsInWindow()
                registration?.let { PlaylistReorderDropRegistry.updateBounds(it, rowBounds) }
            }
            .then(
                if (canReorder) {
                    Modifier.pointerInput(rowKey) {
                        detectDragGestures(
                            onDragStart = { offset -> currentOnDragStart(rowBounds.topLeft + offset) },
                            onDragCancel = { DragState.reset() },
                            onDrag = { change, _ -> change.consume() },
                        )
                    }
                } else {
                    Modifier
                },
            ),
    )
}

/** The list's own order, as the first column of a playlist's table. */
private fun orderColumn() = TableColumn(
    key = "order",
    title = "#",
    width = 56.dp,
    minWidth = 56.dp,
    resizable = false,
    alignment = TableColumnAlignment.End,
    headerAlignment = TableColumnAlignment.End,
)

/** One key a row, so a track that stands twice in the list has two rows. */
private fun rowKeyOf(track: Track): String = "${track.id}-${track.positionEntry.position}"

private fun Track.toDragItem() = DragState.PlaylistItem(
    trackId = id,
    trackIdAtSource = positionEntry.trackIdAtSource,
    position = positionEntry.position,
    playlistItemIdAtSource = positionEntry.playlistItemIdAtSource,
)

private fun <T> Set<T>.toggled(key: T): Set<T> = if (key in this) this - key else this + key
