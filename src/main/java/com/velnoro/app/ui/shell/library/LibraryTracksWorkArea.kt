package com.velnoro.app.ui.shell.library

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import com.velnoro.p3.domain.core.TrackVisibilityScope
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalClipboard
import com.velnoro.app.ui.screens.tracks.TracksScreenDependencies
import com.velnoro.app.ui.screens.tracks.playlistTagOf
import com.velnoro.app.ui.screens.tracks.childKeyOf
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.domain.core.DataTopic
import com.velnoro.p3.domain.core.SourceObserver
import com.velnoro.p3.ui.support.ClipboardCopier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import com.velnoro.app.ui.screens.tracks.TrackScope
import com.velnoro.app.ui.screens.tracks.GroupedTracksFlow
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.domain.capture.CaptureRecorder
import com.velnoro.p3.ui.screens.tracks.uimodel.PendingCaptureListItemUiModel
import androidx.compose.ui.unit.IntOffset
import com.velnoro.p3.ui.screens.tracks.uimodel.toTrackUiModel
import org.koin.compose.koinInject
import org.koin.mp.KoinPlatform
import androidx.compose.ui.Modifier
import androidx.compose.foundation.focusable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.pointerInput
import com.velnoro.app.ui.screens.tracks.playlist.PlaylistViewModel
import com.velnoro.app.ui.screens.tracks.playlist.PlaylistReorderEligibility
import com.velnoro.playlist.ui.dnd.DragState
import com.velnoro.app.ui.screens.tracks.playlist.removeTracksWithUndo
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.Track
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.domain.undo.UndoController
import com.velnoro.p3.ui.keyboard.KeyIntent
import com.velnoro.p3.ui.keyboard.KeyScope
import com.velnoro.p3.ui.keyboard.onPreviewKey
import com.velnoro.playback.ui.screens.tracks.table.LibraryPlaybackSnapshot
import androidx.compose.ui.platform.testTag
import androidx.paging.LoadState
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.paging.map
import com.velnoro.p3.domain.table.TablePresentation
import com.velnoro.app.PlayerViewModel
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.filtering.FilterContexts
import com.velnoro.p3.domain.filtering.FilterQuery
import com.velnoro.p3.domain.sort.SortState
import com.velnoro.p3.playback.queue.PlaybackQueueController
import com.velnoro.p3.ui.designsystem.components.rememberTangleTableSkeletonColor
import com.velnoro.p3.ui.shell.library.renderTableRow
import com.velnoro.p3.ui.shell.library.LibraryExpandedChildRows
import com.velnoro.p3.ui.shell.library.LibraryMembershipPopover
import com.velnoro.p3.ui.shell.library.toCreateListAssignmentContext
import com.velnoro.p3.ui.menus.tagmenu.TagCategory
import com.velnoro.p3.ui.menus.tagmenu.TagMenuController
import com.velnoro.p3.ui.menus.tagmenu.TagMenuSelection
import com.velnoro.app.ui.shell.dialogs.CreateListDialogHost
import com.velnoro.app.ui.shell.dialogs.CreateListRequest
import com.velnoro.app.ui.shell.dialogs.ListPresentationFactory
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.LocalShellHostState
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.playback.ui.screens.tracks.table.rememberLibraryPlaybackSnapshot

/**
 * The library workspace's tracks table: the tracks that [viewModel] pages from the store for the
 * scope the sidebar picked, under the column header, which sorts them. A click selects a row (Ctrl
 * or Cmd adds or removes it, Shift selects from the last clicked row to it); a double click plays
 * the track through [playerViewModel], and the playing track's row is marked. With [playbackQueue] the
 * rest of the table's tracks play after it, in the table's order. On the phone's compact chrome a tap
 * plays its track while nothing is selected, and a long press (or, in Select or while tracks are selected,
 * a tap) adds its row to the selection or takes it out.
 */
@Composable
fun LibraryTracksWorkArea(
    viewModel: TrackListViewModel,
    playerViewModel: PlayerViewModel?,
    modifier: Modifier = Modifier,
    playbackQueue: PlaybackQueueController? = null,
) {
    // A list with its own order pages its rows as its view on the desktop does (PlaylistTracksWorkArea's PlaylistViewModel,
    // whose sort the phone's bar sets in a list): in the list's order unless sorted, under the table's filter and search,
    // read again as the library's tracks or lists change.
    val ordered = viewModel.trackScope.collectAsState().value.playlistTagOf()?.takeIf { it.capabilities.hasOrder }
    val playlist = ordered?.let { koinInject<TracksScreenDependencies>().playlistActions }
    val filter by viewModel.combinedFilter.collectAsState()
    LaunchedEffect(ordered, filter) { if (ordered != null) playlist?.run { selectTag(ordered); setFilter(filter) } }
    LaunchedEffect(playlist) { playlist?.let { KoinPlatform.getKoin().get<SourceObserver>().observe(setOf(DataTopic.TRACKS, DataTopic.TAGS)).drop(1).collect { _ -> it.invalidatePagingSource() } } }
    val items = remember(viewModel, playlist) {
        playlist?.pagingData?.map { rows -> rows.map { LibraryPagingTrack(it.track, TablePresentation(it.track), buildPlaylistItemKey(it)) } } ?: PagingDataMapFlow(viewModel.pagedTracks)
    }.collectAsLazyPagingItems()
    val sort by (playlist?.currentSort ?: viewModel.sortFlow).collectAsState()
    val selected by viewModel.getSelectedTrackIds().collectAsState()
    val compact = LocalShellChrome.current == ShellChrome.Compact
    val selecting = LocalShellHostState.current?.drawerOpen == true
    val playback = playerViewModel?.let { rememberLibraryPlaybackSnapshot(it) }
    val playingTrackId = playback?.trackId
    var libraryColumns by remember { mutableStateOf(createLibraryColumns()) }
    // The Captured scope's captures show under the capture table's own columns (TrackTableColumns).
    var captureColumns by remember { mutableStateOf(defaultColumns()) }
    val anchor by viewModel.lastSelectedIndex.collectAsState()
    val cursor by viewModel.keyboardCursorIndex.collectAsState()
    val expandedKeys by viewModel.expandedKeys.collectAsState()
    val toggleExpanded = remember(viewModel) { ToggleExpandedRef(viewModel) }
    val horizontalScroll = rememberScrollState()
    // The list assignments asked for by the first drop onto a sidebar list (the table runs without them).
    val assignments = remember { mutableStateOf<LibraryTagViewModel?>(null) }
    // The table opens where it last came to rest (the view model keeps it while the pane is away).
    val restored = remember(viewModel) { viewModel.scrollPosition.value }
    val listState = rememberLazyListState(restored.firstVisibleItemIndex, restored.firstVisibleItemScrollOffset)
    LaunchedEffect(listState) {
        snapshotFlow { listState.isScrollInProgress }.collect(ScrollSettledCollector(viewModel, listState, 0))
    }
    // Once the table comes to rest, the rows in view are read (PrefetchCollector): paging loads any not loaded yet.
    LaunchedEffect(listState, items) {
        snapshotFlow {
            val visible = listState.layoutInfo.visibleItemsInfo.filter { it.index < items.itemCount }
            ScrollViewportSnapshot(
                isScrolling = listState.isScrollInProgress,
                itemCount = items.itemCount,
                firstTrack = visible.firstOrNull()?.index ?: 0,
                lastTrack = visible.lastOrNull()?.index ?: -1,
                loadedInViewport = visible.count { PagingItemChecks.isItemLoaded(items.itemCount, items.itemSnapshotList, it.index) },
            )
        }.distinctUntilChanged().collect(PrefetchCollector(items, viewModel))
    }
    // The artwork of the rows about to scroll in is loaded ahead.
    LibraryArtworkPrefetchEffect(listState, items, highlightIndexFlat = 0)
    val skeletonColor = rememberTangleTableSkeletonColor()
    // The row menu (a right click) acts on the selection, or on its row's track alone when that is not selected.
    val menu = remember { mutableStateOf<LibraryRowContextMenuState?>(null) }
    val captureMenu = remember { mutableStateOf<Pair<PendingCaptureListItemUiModel, IntOffset>?>(null) }
    val scope = rememberCoroutineScope()
    val trackScope by viewModel.trackScope.collectAsState()
    val isCaptured = trackScope is TrackScope.CapturedScope
    val columns = if (isCaptured) captureColumns else libraryColumns
    // The keys move the selection (LibraryKeyboardHandlerKt): arrows, Page Up/Down, Home/End (Shift
    // extends it), Ctrl+A, Delete takes the tracks out of the list shown, Escape ends a drag. The shell
    // takes the focus on a press (TapFocusClearHandler); a tap in the table gives it back (TapFocusHandler).
    val focus = remember { FocusRequester() }
    val scrollSync = remember { LibraryScrollSync() }
    var pendingScroll by remember { mutableStateOf<PendingKeyboardScroll?>(null) }
    KeyboardScrollEffect(listState, pendingScroll) { pendingScroll = null }
    val trackAt = { index: Int -> if (index in 0 until items.itemCount) items.peek(index) else null }
    val query by viewModel.searchQuery.collectAsState()
    // In the Captured scope the list shows the captures still pending (CaptureRecorder's, of its provider), each
    // a capture row over the tracks.
    val captures by remember(trackScope, query) {
        val recorder = KoinPlatform.getKoinOrNull()?.getOrNull<CaptureRecorder>()
        val captured = trackScope as? TrackScope.CapturedScope
        if (recorder == null || captured == null) flowOf(emptyList()) else {
            recorder.observePendingCaptures(captured.provider).map { all -> all.filterNot { it.isEmptySlide }.map { it.toTrackUiModel(query) } }
        }
    }.collectAsState(emptyList())
    // A track that came from captures shows their services' badges (the library's capture provenance).
    val captureBadges by remember {
        KoinPlatform.getKoinOrNull()?.getOrNull<LibraryDatabase>()?.let { GroupedTracksFlow(it.trackDao.observeCaptureProvenance()) } ?: flowOf(emptyMap())
    }.collectAsState(emptyMap())
    val onOpen: (Track2, Int, String, Boolean) -> Unit = { track, index, _, _ ->
        when {
            !track.canPlay -> Unit
            playbackQueue != null -> playbackQueue.play(track, index, "Library") { playlist?.trackIdsLoader()?.invoke() ?: tableTrackIds(viewModel, sort, track) }
            else -> playerViewModel?.playTrack(track)
        }
    }
    // A click selects (Shift from the anchor row, Ctrl or Cmd toggles); a double click plays. On the phone a tap
    // plays its track while nothing is selected; a long press (the row's selection intents, its first flag) and,
    // in Select (the shell's drawer) or while tracks are selected, a tap add the row to the selection or take it out.
    val onTap: (Track2, Int, Boolean, Boolean) -> Unit = { track, index, shift, toggle ->
        if (compact && !shift && selected.isEmpty() && !selecting) {
            onOpen(track, index, "", false)
        } else {
            viewModel.selectTrackIds(
                selectionAfterClick(selected, anchor, index, shift && !compact, toggle || compact) { items.peek(it)?.track?.id },
            )
            if (!shift || anchor == null) viewModel.lastSelectedIndex.value = index
            viewModel.keyboardCursorIndex.value = index
            focus.requestFocus()
        }
    }
    val onKey = { intent: KeyIntent ->
        // The services are asked for only as a key comes (the table runs without them).
        val koin = KoinPlatform.getKoin()
        val deps = koin.get<TracksScreenDependencies>()
        // A list without order opens as its source's scope with the list's key as its child.
        val list = trackScope.playlistTagOf() ?: trackScope.childKeyOf()?.let { key -> viewModel.tagListState.value.allTags.firstOrNull { TagKeys.keyOf(it) == key } }
        dispatchKeyAction(
            intent,
            LibraryTableKeyboardContext(
                // The table pages the library's tracks, not a playlist's occurrences.
                playlistScope = false, activePlaylist = null, currentTag = list, isTagOnlyScope = list != null,
                selectionTrackIds = selected, selectionOccurrenceKeys = emptySet(),
                keyboardCursorIndex = cursor, lastSelectedIndex = anchor,
                snapshotTrackIds = items.itemSnapshotList.map { it?.track?.id ?: -1L }, snapshotPlaylistKeys = emptyList(),
                trackAtIndex = trackAt, visiblePlaylistRows = emptyList(), itemCount = items.itemCount, leadingItemCount = 0,
                isTrackLoadedAt = { trackAt(it) != null }, listState = listState, headerBounds = null,
                playbackSnapshot = playback ?: LibraryPlaybackSnapshot(null, isPlaying = false),
                tracksScreenViewModel = viewModel, playlistViewModel = deps.playlistActions, feedbackStore = deps.feedbackSender,
                undoController = koin.get(), coroutineScope = scope, scrollCoordinator = scrollSync,
                onPendingScroll = { pendingScroll = it },
                togglePlayback = { playerViewModel?.togglePlayPause() },
                playSelected = { row -> row?.let { playerViewModel?.playTrack(it.track) } },
                focusSearch = {}, openInspector = {},
                selectedTrackForPlayback = selected.singleOrNull()?.let { id -> items.itemSnapshotList.firstOrNull { it?.track?.id == id }?.playlistRow },
                removeFromTag = { tag, ids -> scope.launch { if (koin.get<LibraryTagViewModel>().removeTracksFromTag(tag, ids, deps.feedbackSender, koin.get(), viewModel)) viewModel.onClearSelection() } },
            ),
        )
    }

    // Add to playlist / Add to tag open the lists' popover over the menu's tracks; a new list opens the create-list dialog.
    val membership = remember { mutableStateOf<LibraryMembershipPopoverState?>(null) }
    val chips = { kind: LibraryMembershipKind ->
        { track: Track2, offset: IntOffset ->
            membership.value = LibraryMembershipPopoverState(kind, offset, TagMenuSelection.SingleSelection(track.id, emptyMap()), listOf(track))
        }
    }

    Column(
        modifier = modifier.fillMaxSize().testTag("library-tracks")
            .onPreviewKey(KeyScope.LibraryTable, onIntent = onKey).focusRequester(focus).focusable()
            .pointerInput(focus, TapFocusHandler(focus)),
    ) {
        LibraryTableHeader(
            columns = columns,
            sort = sort,
            onSortChange = playlist?.let { it::setSort } ?: viewModel::onSortChange,
            onColumnsChange = { if (isCaptured) captureColumns = it else libraryColumns = it },
            modifier = Modifier.horizontalScroll(horizontalScroll),
        )
        // Until the first page comes the list is not laid out (so it opens where it last came to rest once its rows
        // are there); then the list: the first commit's paging rows (their error and empty states too), the
        // scrollbars, the list's drop target, and back to the top on a new sort: as it is picked, and again once the new
        // order's rows come (the list keeps the row it showed first in view, wherever the new order puts it): once the
        // first rows change from those shown under the old sort (they may come with the new sort or after it), so a
        // further page or a later read deep in the list moves nothing.
        val topRows = items.itemSnapshotList.items.take(20).map { it.rowKey }
        val shown = remember { object { var sort = sort; var rows = topRows } }
        val sortedFrom = remember(sort) { mutableStateOf(shown.rows.takeIf { shown.sort != sort && it.isNotEmpty() }) }
        SideEffect { shown.sort = sort; shown.rows = topRows }
        LaunchedEffect(topRows) { if (sortedFrom.value.let { it != null && it != topRows }) { sortedFrom.value = null; listState.scrollToItem(0) } }
        if (!isCaptured && items.loadState.refresh is LoadState.Loading && items.itemCount == 0) {
            LibraryInitialLoadingRows(columns, Modifier.horizontalScroll(horizontalScroll))
        } else LibraryTrackList(content = {},
                boundsProvider = { null }, items = items, pendingCaptures = captures, query = query, isSearching = query.isNotBlank(),
                emptyMessage = emptyLibraryMessage("Library", isCaptured = isCaptured, isHidden = false, isSyncing = false),
                columns = columns, scrollState = horizontalScroll, listState = listState, scrollKey = sort,
                selectedIds = selected, playlistKeys = emptySet(), anchor = null, expandedKeys = expandedKeys,
                trackScope = trackScope, tag = trackScope.playlistTagOf(), captureBadges = captureBadges,
                // The table's rows are not reordered (a list with its own order shows as itself).
                reorderEligibility = PlaylistReorderEligibility(canReorder = false, disabledReason = null),
                canDropTrack = { _, _, _ -> false }, canDropGroup = { _, _, _ -> false }, canDropOne = { _, _ -> false },
                // A row dragged onto a sidebar list is added to it (the list's row key, the dragged tracks and their titles).
                isDragActive = { DragState.isActive }, onBoundsChanged = {},
                onKeyedDrop = { key, ids, titles -> RequestSidebarAssignmentRef(KoinPlatform.getKoin().get<LibraryTagViewModel>().also { assignments.value = it }, viewModel)(key, ids, titles) },
                requester = focus, focusedId = playingTrackId, trackSources = playback?.playbackSources.orEmpty(),
                // showStatus: whether the playing track plays (its row's mark), not paused.
                showSource = true, showStatus = playback?.isPlaying == true, showMeta = true, showTags = true, sourceActions = { emptyMap() },
                // A click selects, a double click or the artwork's play plays; the menu (the row hands it its place in
                // the window) acts on the selection, or on its row's track alone when that is not selected.
                onTrackTap = onTap, onCaptureTap = { _, _, _, _ -> }, onTrackLink = onOpen, onTrackOpen = onOpen,
                onTrackMenu = { track, _, _, _, offset ->
                    val ids = if (track.id in selected) selected else setOf(track.id).also(viewModel::selectTrackIds)
                    val list = trackScope.playlistTagOf()
                    scope.launch(block = LibraryTracksLoader(null, track, ids, viewModel, offset, list, emptyList(), menu))
                },
                // A capture's click selects it (Ctrl or Cmd adds it to the selection or takes it out).
                onPendingTap = { id, _, _, toggle, _ ->
                    viewModel.selectTrackIds(if (!toggle) setOf(id) else if (id in selected) selected - id else selected + id)
                },
                onPendingMenu = { capture, _, offset, _ -> captureMenu.value = capture to offset },
                // A row's Playlists and Tags cells open the lists' popover over its track.
                onTrackDrag = chips(LibraryMembershipKind.Playlists), onTrackDragEnd = chips(LibraryMembershipKind.Tags),
                // A row that others were combined into opens them under it (by its row key); a copy's click selects
                // the row it is under, its double click plays the copy.
                onSearchChange = { key -> toggleExpanded(key) },
                onTrackDropped = { track, _, shift, toggle, index -> onTap(track, index, shift, toggle) },
                onTrackMoved = { _, _, copy, _, index -> onOpen(copy, index, "", false) },
            )
    }
    val createList = remember { mutableStateOf<CreateListRequest?>(null) }
    menu.value?.let { LibraryRowMenu(it, viewModel, koinInject(), scope, { popover -> membership.value = popover }) { menu.value = null } }
    captureMenu.value?.let { (capture, offset) -> LibraryCaptureMenu(capture, offset, koinInject(), koinInject(), scope) { captureMenu.value = null } }
    membership.value?.let { LibraryMembershipHost(it, viewModel, koinInject(), { request -> createList.value = request }) { membership.value = null } }
    // The dialog's services are asked for only once a list is to be made (the table runs without them).
    createList.value?.let { CreateListDialogHost(it, koinInject(), { createList.value = null }) }
    // Tracks dropped on one of the library's own lists that already holds some of them wait for the user's answer.
    assignments.value?.let { tags -> tags.uiState.collectAsState().value.pendingPlaylistAssignment?.let { PlaylistDuplicateConfirmationDialog(it, tags::clearFeedback, tags::retryLastAdd) } }
    // A dragged row's preview follows the pointer; a drag that no target took goes back, then ends.
    LibraryDragSourceFeedback()
}

/** The table's work that its lifted pieces call. */
object LibraryTracksWorkArea {
    /** The visibility scope the table's rows are built for now. */
    fun getVisibilityScope(state: State<TrackVisibilityScope>): TrackVisibilityScope = state.value

    /** Takes [tracks] out of [tag], offering to undo it. */
    fun removeFromPlaylist(
        scope: CoroutineScope, playlist: PlaylistViewModel, tracks: List<Track>, tag: Tag,
        tracksScreen: TrackListViewModel, feedback: FeedbackSink, undoController: UndoController,
    ) = dispatchTracks(tracks, tracks.size, tag, playlist, tracksScreen, feedback, undoController, scope)

    /** Takes [rows] out of [activePlaylist], offering to undo it. */
    fun dispatchTracks(
        rows: List<Track>,
        trackCount: Int,
        activePlaylist: Tag,
        playlistViewModel: PlaylistViewModel,
        tracksScreenViewModel: TrackListViewModel,
        feedbackStore: FeedbackSink,
        undoController: UndoController,
        scope: CoroutineScope,
    ) {
        scope.launch {
            val removed = playlistViewModel.removeEntries(rows.take(trackCount), activePlaylist) ?: return@launch
            tracksScreenViewModel.onClearSelection()
            tracksScreenViewModel.resetPagination()
            removeTracksWithUndo(removed, feedbackStore, undoController, scope, playlistViewModel, tracksScreenViewModel)
        }
    }
}

/**
 * The row menu opened on [state]: copy the artist and title, hide or show the tracks again, merge
 * the selected tracks into the one clicked or split it, and take them out of the list shown.
 */
@Composable
private fun LibraryRowMenu(
    state: LibraryRowContextMenuState,
    viewModel: TrackListViewModel,
    deps: TracksScreenDependencies,
    scope: CoroutineScope,
    onAdd: (LibraryMembershipPopoverState) -> Unit,
    onClose: () -> Unit,
) {
    val track = state.primaryTrack ?: return
    val ids = state.selectedTrackIds
    val repository = viewModel.tagRepository()
    val copier = ClipboardCopier(LocalClipboard.current)
    // Each item closes the menu, then works in the table's scope (the menu's own ends as it closes);
    // the rows are read again after a change.
    fun act(work: suspend (CoroutineScope) -> Unit): () -> Unit = { onClose(); scope.launch { work(this) } }
    fun change(work: suspend () -> Unit): () -> Unit = act { work(); viewModel.resetPagination() }
    fun add(kind: LibraryMembershipKind): () -> Unit = act {
        val mode = if (ids.size == 1) TagMenuSelection.SingleSelection(track.id, emptyMap()) else TagMenuSelection.BulkSelection(ids.associateWith { emptyMap() })
        onAdd(LibraryMembershipPopoverState(kind, state.positionInWindow, mode, repository.getTracksByIds(ids.toList()).values.toList()))
    }
    LibraryRowContextMenu(
        anchor = packedAnchor(state.positionInWindow),
        options = LibraryRowContextMenuOptions(
            showMergeTracks = ids.size > 1,
            showUnmergeTrack = ids.size <= 1 && track.links.size > 1,
            removeFromCurrentLabel = state.currentList?.takeIf { it.capabilities.canRemoveTracks }?.let { "Remove from ${it.name}" },
            libraryVisibilityActions = state.libraryVisibilityActions,
        ),
        actions = LibraryRowContextMenuActions(
            onDismiss = onClose,
            onCopyArtistAndTrackName = act(
                if (ids.size > 1) {
                    CopyArtistTrackNamesLambda(copier, deps, viewModel.folderState.value, deps.feedbackSender, mutableStateOf(listOf(track)))
                } else {
                    CopyArtistTrackNameLambda(copier, deps, track, deps.feedbackSender)
                },
            ),
            onCopySharedLink = act { CopyLinksLambda(copier, ResolveShareLinkLambda(state, viewModel)(), deps.feedbackSender)(it) },
            onAddToTag = add(LibraryMembershipKind.Tags),
            onAddToPlaylist = add(LibraryMembershipKind.Playlists),
            // The merged track stays selected alone; a split track's parts are left unselected.
            onMergeTracks = change { repository.mergeTracks(ids.toList(), track.id).onRight { viewModel.selectTrackIds(setOf(it.id)) } },
            onUnmergeTrack = change { repository.unmergeTrack(track.id).onRight { viewModel.onClearSelection() } },
            onRemoveFromCurrent = change { state.currentList?.let { list -> repository.removeTagFromTracks(ids.toList(), list) } },
            onShowInLibrary = onClose,
            onTryAgainCapture = onClose,
            onDeleteCapture = onClose,
            onLibraryVisibilityAction = { action -> act { viewModel.applyAction(track, action) }() },
            onBandcampDownload = { onClose() },
        ),
    )
}

/**
 * A capture row's menu (the row menu in its capture form): copy the capture's artist and title, or its link, search
 * for it again, or delete it.
 */
@Composable
private fun LibraryCaptureMenu(
    capture: PendingCaptureListItemUiModel,
    offset: IntOffset,
    deps: TracksScreenDependencies,
    recorder: CaptureRecorder,
    scope: CoroutineScope,
    onClose: () -> Unit,
) {
    val copier = ClipboardCopier(LocalClipboard.current)
    fun act(work: suspend (CoroutineScope) -> Unit): () -> Unit = { onClose(); scope.launch { work(this) } }
    val text = listOf(capture.artist, capture.title).filter { it.isNotBlank() }.joinToString(" - ")
    LibraryRowContextMenu(
        anchor = packedAnchor(offset),
        options = LibraryRowContextMenuOptions(
            captureOnly = true, showCopySharedLink = capture.sourceUrl != null, showCapturePostActions = true,
        ),
        actions = LibraryRowContextMenuActions(
            onDismiss = onClose,
            onCopyArtistAndTrackName = act(CopyCaptureTextFeedbackLambda(copier, text, deps.feedbackSender)),
            onCopySharedLink = act(CopyLinksLambda(copier, capture.sourceUrl.orEmpty(), deps.feedbackSender)),
            onAddToTag = onClose, onAddToPlaylist = onClose, onMergeTracks = onClose, onUnmergeTrack = onClose,
            onRemoveFromCurrent = onClose, onShowInLibrary = onClose,
            onTryAgainCapture = act { recorder.retry(capture.pendingCaptureId) },
            onDeleteCapture = { onClose(); recorder.dismiss(capture.pendingCaptureId) },
            onLibraryVisibilityAction = { onClose() }, onBandcampDownload = { onClose() },
        ),
    )
}

/**
 * The lists' popover opened from the row menu ([popover]): ticking a list adds its tracks to it, or
 * takes them out; naming a new one hands [onCreateList] the create-list request for them.
 */
@Composable
internal fun LibraryMembershipHost(
    popover: LibraryMembershipPopoverState,
    viewModel: TrackListViewModel,
    deps: TracksScreenDependencies,
    onCreateList: (CreateListRequest) -> Unit,
    onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val controller = remember(popover) { TagMenuController(viewModel.tagRepository(), scope, deps.analytics) }
    val catalog by viewModel.tagListState.collectAsState()
    LaunchedEffect(controller) { controller.submitSelection(popover.mode, TagCategory.All, catalog.allTags) }
    LibraryMembershipPopover(
        popover,
        controller.uiState.collectAsState().value,
        controller,
        onDismiss = { onClose(); viewModel.resetPagination() },
        onCreate = { filter, name ->
            onClose()
            onCreateList(ListPresentationFactory.create(filter, name, catalog.sourceInfos.map { it.source }, popover.mode.toCreateListAssignmentContext()))
        },
    )
}

/** The ids of the table's tracks in its order, or [track]'s alone when they can't be read. */
private suspend fun tableTrackIds(viewModel: TrackListViewModel, sort: SortState, track: Track2): List<Long> {
    val query = FilterContexts.resolve(FilterQuery(viewModel.combinedFilter.value, sort.field, sort.direction))
    return viewModel.tagRepository().getAllTrackIdsForQuery(query).getOrNull() ?: listOf(track.id)
}

/**
 * The selected tracks after a click on the row at [index]: a plain click selects its track alone, a
 * [toggle] click (Ctrl, or Cmd on the Mac) adds it to [selected] or takes it out, and a [shift]
 * click selects the tracks of the rows from the [anchor] row (the last one clicked without Shift)
 * to it, or the row alone when there is no anchor. [trackIdAt] tells the track of a row whose page
 * is loaded; rows not loaded yet are left out.
 */
internal fun selectionAfterClick(
    selected: Set<Long>,
    anchor: Int?,
    index: Int,
    shift: Boolean,
    toggle: Boolean,
    trackIdAt: (Int) -> Long?,
): Set<Long> {
    val clicked = trackIdAt(index) ?: return selected
    return when {
        shift && anchor != null ->
            (minOf(anchor, index)..maxOf(anchor, index)).mapNotNullTo(linkedSetOf()) { trackIdAt(it) }
        toggle -> if (clicked in selected) selected - clicked else selected + clicked
        else -> setOf(clicked)
    }
}
