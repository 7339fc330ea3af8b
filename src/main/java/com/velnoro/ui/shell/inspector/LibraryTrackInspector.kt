package com.velnoro.ui.shell.inspector

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.velnoro.app.PlayerViewModel
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import com.velnoro.app.ui.shell.dialogs.CreateListDialogHost
import com.velnoro.app.ui.shell.dialogs.CreateListRequest
import com.velnoro.app.ui.shell.dialogs.MergeTracksDialog
import com.velnoro.app.ui.shell.dialogs.SplitTracksDialog
import com.velnoro.app.ui.shell.library.LibraryMembershipHost
import com.velnoro.app.ui.shell.library.LibraryMembershipKind
import com.velnoro.app.ui.shell.library.LibraryMembershipPopoverState
import com.velnoro.app.ui.shell.library.LibraryStateHolder
import com.velnoro.app.ui.shell.library.kindOfType
import com.velnoro.p3.domain.core.ExternalPlaybackLauncher
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.Track2
import com.velnoro.app.ui.screens.tracks.playlistTagOf
import com.velnoro.app.ui.screens.tracks.TrackScope
import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.p3.domain.core.TagType
import com.velnoro.p3.domain.filtering.SourceKeys
import com.velnoro.p3.ui.screens.tracks.sidebar.SidebarBuilder
import com.velnoro.music.ui.designsystem.icons.SourceKind
import org.koin.compose.koinInject
import com.velnoro.p3.ui.tags.isLibraryTag
import com.velnoro.app.ui.shell.contextbar.syncScope
import com.velnoro.p3.ui.shell.storedemo.LabelStoreAvailabilityItem
import com.velnoro.p3.ui.shell.storedemo.appendBuyAction
import com.velnoro.p3.ui.shell.storedemo.rememberLabelStoreDemo
import com.velnoro.p3.ui.shell.storedemo.rememberPlaylistStoreDemo
import com.velnoro.p3.domain.merge.MergeRepository
import com.velnoro.p3.ui.components.matching.MatchArtworks
import com.velnoro.p3.ui.support.formatDuration
import com.velnoro.playback.ui.screens.tracks.table.rememberLibraryPlaybackSnapshot
import com.velnoro.player.ui.components.SearchController
import com.velnoro.tangle.platform.SearchMatch
import com.velnoro.tangle.platform.isAlreadyOn
import com.velnoro.tangle.platform.sourceLabel
import com.velnoro.p3.ui.menus.tagmenu.TagMenuSelection
import com.velnoro.app.ui.shell.library.CaptureDetailsActions
import com.velnoro.app.ui.shell.library.TrackHit
import com.velnoro.p3.domain.capture.CaptureLabelFallback
import com.velnoro.p3.domain.capture.CaptureRecorder
import com.velnoro.p3.domain.capture.CaptureSearchService
import com.velnoro.p3.domain.capture.CaptureStrings
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.ui.components.matching.handleCandidate
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleListItemTrailing
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.screens.tracks.uimodel.CaptureRowMapper
import com.velnoro.p3.ui.screens.tracks.uimodel.PendingCaptureListItemUiModel
import com.velnoro.p3.ui.screens.tracks.uimodel.toTrackUiModel
import com.velnoro.p3.ui.shell.library.findSourceKind
import com.velnoro.music.ui.designsystem.icons.AppIcons
import kotlinx.coroutines.launch

/**
 * The inspector beside the library's tracks table, for the track selected in it (with several
 * selected, their count and length): its artwork and metadata, its lists and tags, where it comes
 * from, the other services it is found on, the tracks that sound like it, and what can be done with it, kept up to date as the
 * library changes. A click on an artist, album or label searches the library for it ([onSearch]);
 * a list or tag opens it; a source opens where it lives; the duplicates action opens Resolve
 * duplicates ([onDuplicates]); Merge tracks (several selected) and Split track (a track of several
 * copies) open their dialogs and merge into the chosen track or split it; Add to playlist and Add
 * to tag (several selected) open the lists' popover over them.

 * Collapsed, the panel is a narrow strip that a click opens again; with nothing selected it shows
 * the open list ([LibraryListInspector]), and nothing outside a list.
 */
@Composable
fun LibraryTrackInspector(
    viewModel: TrackListViewModel,
    playerViewModel: PlayerViewModel,
    library: LibraryStateHolder,
    merges: MergeRepository,
    searchController: SearchController,
    onSearch: (String) -> Unit,
    onDuplicates: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val selected by viewModel.getSelectedTrackIds().collectAsState()
    if (selected.isEmpty()) {
        // With no track selected, an open list shows itself.
        val scope by viewModel.trackScope.collectAsState()
        scope.playlistTagOf()?.let { LibraryListInspector(it, viewModel.tagRepository(), modifier) }
        (scope as? TrackScope.SourceScope)?.takeIf { it.childKey == null }?.let {
            LibrarySourceInspector(it, viewModel, library::selectScope, modifier)
        }
        return
    }
    var isPinned by remember { mutableStateOf(true) }
    var dialog by remember(selected) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    InspectorPanel(
        isPinned = isPinned,
        onCollapse = { isPinned = !isPinned },
        modifier = modifier.widthIn(max = 360.dp).fillMaxHeight(),
    ) {
        val clipboard = LocalClipboardManager.current
        val id = selected.singleOrNull()
        if (id == null) {
            val tracks by produceState<List<Track2>?>(null, selected) {
                value = viewModel.tagRepository().getTracksByIds(selected.toList()).values.toList()
            }
            // Add to playlist / Add to tag open the lists' popover over the selected tracks, as the row menu does.
            var membership by remember(selected) { mutableStateOf<LibraryMembershipPopoverState?>(null) }
            var createList by remember { mutableStateOf<CreateListRequest?>(null) }
            val bulk = TagMenuSelection.BulkSelection(selected.associateWith { emptyMap() })
            InspectorMultiSelectionContent(
                InspectorMultiSelectionContentData(
                    durationLabel = tracks?.let { formatDuration(it.sumOf { track -> track.info.durationSeconds ?: 0 }) } ?: "—",
                    trackCount = selected.size,
                    onMerge = { dialog = "merge" },
                    onAddPlaylistPositioned = { at -> membership = LibraryMembershipPopoverState(LibraryMembershipKind.Playlists, at, bulk, tracks.orEmpty()) },
                    onAddTagPositioned = { at -> membership = LibraryMembershipPopoverState(LibraryMembershipKind.Tags, at, bulk, tracks.orEmpty()) },
                    onCopy = { tracks?.let { clipboard.setText(AnnotatedString(it.joinToString("\n") { track -> track.artistAndTitle() })) } },
                ),
            )
            membership?.let { LibraryMembershipHost(it, viewModel, koinInject(), { request -> createList = request }) { membership = null } }
            createList?.let { CreateListDialogHost(it, koinInject(), { createList = null }) }
            if (dialog == "merge") MergeTracksDialog(tracks.orEmpty(), tracks == null, false, { dialog = null }) { keep ->
                scope.launch { viewModel.tagRepository().mergeTracks(selected.toList(), keep); viewModel.selectTrackIds(setOf(keep)) }
            }
            return@InspectorPanel
        }
        // A capture of the Captured scope is selected by its own id, below zero: its details.
        if (id < 0) {
            LibraryCaptureDetails(id, viewModel, playerViewModel)
            return@InspectorPanel
        }
        val track = rememberLiveTrack(id, null, viewModel.tagRepository()::observeTrackById) ?: return@InspectorPanel
        val playback = rememberLibraryPlaybackSnapshot(playerViewModel)
        val duplicates by remember(id) { merges.pendingCountForTrack(id) }.collectAsState(0)
        // "Also available on": the track searched for on the other services, less those it is on.
        val availability = rememberInspectorAvailability(searchController, track)
        val elsewhere = distinctSortedMatches(availability).filterNot { it.isAlreadyOn(track.sources.map { source -> source.source }) }
        // The label's shop, while its demo is on: Buy opens its purchase sheet, Open its page.
        rememberLabelStoreDemo(track)?.let { LabelStoreAvailabilityItem(it.labelName, it.buyAction, it.openAction) }
        InspectorTrackContent(
            track.buildTrackInspector(
                onSearch = library::selectScope,
                onOpenSource = { source -> ExternalPlaybackLauncher.launcherFor(source, viewModel.feedbackSink())?.invoke() },
                playlists = elsewhere.map { match ->
                    val source = MatchArtworks.trackSourceOf(match)
                    InspectorTrackAvailabilityItem(
                        label = match.sourceLabel,
                        source = kindOfType(match.sourceType),
                        onOpen = { source?.let { ExternalPlaybackLauncher.launcherFor(it, viewModel.feedbackSink())?.invoke() } },
                        onPlay = { source?.let { playerViewModel.playTrack(track.copy(sources = listOf(it))) } },
                        canOpen = match !is SearchMatch.OpenSubsonicMatch,
                    )
                },
                playbackSnapshot = playback,
                onPlay = playerViewModel::playTrack,
                isLookingForPlatforms = isSearching(availability),
                noAvailablePlatformsMessage = notFoundMessage(availability),
                onDuplicates = onDuplicates,
                onCopy = { clipboard.setText(AnnotatedString(track.artistAndTitle())) },
                onAddPlaylist = {},
                stableTrackListHint = 0,
                onAddPlaylistPositioned = null,
                onPlaybackClick = playerViewModel::togglePlayPause,
                onLinkClick = onSearch,
                duplicateCount = duplicates,
                onSplit = { dialog = "split" },
            ),
        )
        // The library's tracks that sound most like it: a row selects its track, its artwork plays or pauses it.
        SimilarTracks(
            koinInject(), track,
            InspectorSimilarTracksInput(playback) { similar ->
                if (playback.trackId == similar.id && playback.isPlaying) playerViewModel.togglePlayPause() else playerViewModel.playTrack(similar)
            },
            onEvent = { similarId -> viewModel.selectTrackIds(setOf(similarId)) },
        )
        if (dialog == "split") SplitTracksDialog(track, isBusy = false, onDismiss = { dialog = null }) {
            scope.launch { viewModel.tagRepository().unmergeTrack(track.id); dialog = null }
        }
    }
}

/**
 * A selected capture's details (its row in the Captured scope): what was shared and where it stands, the tracks its
 * search found, each saved to the library (which resolves the capture: it reads Saved, its track in the Library),
 * played or opened at its service, and the capture's Try again, Copy and Delete.
 */
@Composable
private fun LibraryCaptureDetails(id: Long, viewModel: TrackListViewModel, playerViewModel: PlayerViewModel) {
    val recorder = koinInject<CaptureRecorder>()
    val resolver = koinInject<CaptureSearchService>()
    val captures by remember(recorder) { recorder.observePendingCaptures(null) }.collectAsState(emptyList())
    // A saved capture leaves the pending ones: it is read on by its id.
    val shown = remember(id) { mutableStateOf<String?>(null) }
    val capture = captures.firstOrNull { it.toTrackUiModel(null).stableTrackId == id }?.also { shown.value = it.pendingCaptureId }
        ?: shown.value?.let(recorder::get) ?: return
    val item = capture.toTrackUiModel(null)
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    var tryingAgain by remember(id) { mutableStateOf(false) }
    CaptureDetails(
        item,
        CaptureDetailsActions(
            onOpenOrigin = { item.sourceUrl?.let(ExternalPlaybackLauncher::openUrl) },
            onSave = { row, candidate ->
                MatchArtworks.matchOf(candidate)?.let { match ->
                    val result = TrackHit.SearchHit.fromSearchMatch(match, row.title, listOfNotNull(row.artist.ifBlank { null })).result
                    scope.launch { resolver.resolveCapture(row.pendingCaptureId, result) }
                }
            },
            onPlay = { row, candidate ->
                val track = MatchArtworks.displayKey(candidate.title ?: row.title, candidate.artists, candidate.artworkUrl)
                MatchArtworks.matchOf(candidate)?.let(MatchArtworks::trackSourceOf)?.let { playerViewModel.playTrack(track.copy(sources = listOf(it))) }
            },
            onOpen = ::handleCandidate,
            onTryAgain = { scope.launch { tryingAgain = true; recorder.retry(item.pendingCaptureId); tryingAgain = false } },
            tryingAgain = tryingAgain,
            onCopy = { clipboard.setText(AnnotatedString(it)) },
            onDelete = { recorder.dismiss(item.pendingCaptureId); viewModel.selectTrackIds(emptySet()) },
        ),
    )
}

/** The capture details' view over [actions]: its identity and details, the tracks found on each service, its actions. */
@Composable
private fun CaptureDetails(item: PendingCaptureListItemUiModel, actions: CaptureDetailsActions) {
    InspectorIdentity(
        InspectorContent.Track(
            artwork = CaptureLabelFallback.labelFor(item.platformCandidates)?.let(ImageItem::RemoteUrlItem),
            title = item.title.ifBlank { item.rawText.orEmpty() },
            artist = item.artist,
            albumYear = CaptureStrings.contentTypeLabel(item.provider),
            stats = emptyList(),
            metadata = CaptureRowMapper.buildDetailPairs(CaptureRowMapper.provenanceOf(item)).map { (label, value) -> InspectorMetaRow(label, InspectorItem.Text(value)) },
        ),
    )
    val found = CaptureRowMapper.bestPerPlatform(CaptureLabelFallback.matchedCandidates(item.platformCandidates))
    InspectorSection(title = "Found on") {
        found.forEach { candidate ->
            val kind = findSourceKind(candidate.platform) ?: return@forEach
            InspectorAvailabilityListItem(
                InspectorTrackAvailabilityItem(
                    label = listOfNotNull(candidate.artists.joinToString(", ").ifBlank { null }, candidate.title).joinToString(" - "),
                    source = kind,
                    onOpen = { actions.onOpen(candidate) },
                    onPlay = { actions.onPlay(item, candidate) },
                    onSave = { actions.onSave(item, candidate) }.takeIf { item.supportsTrackResolution },
                    playback = actions.playbackOf(candidate),
                ),
            )
        }
        if (found.isEmpty()) TangleText(item.statusLabel, style = TangleDesignSystem.typography.body, color = DesignColors.DarkTheme.DarkPrimary.tone4)
    }
    val copyText = listOf(item.artist, item.title).filter { it.isNotBlank() }.joinToString(" - ")
    // A saved capture is not searched for again, nor deleted.
    val pending = item.supportsDismiss
    InspectorListActions(
        "Capture",
        listOfNotNull(
            listOfNotNull(
                InspectorListAction("Try again", AppIcons.retry(), TangleListItemTrailing.None, isLoading = actions.tryingAgain, onClick = actions.onTryAgain)
                    .takeIf { pending },
                InspectorListAction("Copy artist & track name", AppIcons.copy(), TangleListItemTrailing.None, onClick = { actions.onCopy(copyText) }),
                item.sourceUrl?.let { InspectorListAction("Open link", AppIcons.arrowSquareOut(), TangleListItemTrailing.External, onClick = actions.onOpenOrigin) },
            ),
            listOf(InspectorListAction("Delete", AppIcons.trash(), TangleListItemTrailing.None, testTag = "capture:details:delete", onClick = actions.onDelete))
                .takeIf { pending },
        ),
    )
}

private fun Track2.artistAndTitle(): String =
    (info.artists.joinToString(", ") { it.name }.takeIf { it.isNotBlank() }?.let { "$it - " } ?: "") + info.title

/**
 * The inspector beside an open list: its name, kind and source, its length and track count, kept
 * up to date as the library changes, and (while the playlist store demo is on) Buy on the demo's
 * store, which opens its purchase sheet.
 */
@Composable
fun LibraryListInspector(list: Tag, tags: TagRepository, modifier: Modifier = Modifier) {
    var isPinned by remember { mutableStateOf(true) }
    val tracks by remember(list) { tags.getAllTracksByTag(list) }.collectAsState(null)
    val storeDemo = rememberPlaylistStoreDemo()
    InspectorPanel(
        isPinned = isPinned,
        onCollapse = { isPinned = !isPinned },
        modifier = modifier.widthIn(max = 360.dp).fillMaxHeight(),
    ) {
        InspectorListContent(
            InspectorListContentData(
                source = kindOfType(list.source.source.type),
                name = list.name,
                typeLabel = list.type.name,
                durationLabel = tracks?.let { formatDuration(it.sumOf { track -> track.info.durationSeconds ?: 0 }) } ?: "—",
                trackCountLabel = tracks?.size?.toString() ?: "—",
            ).appendBuyAction(storeDemo, list),
        )
    }
}

/**
 * The inspector beside a source's tracks (its sidebar row, nothing selected): its name and kind,
 * length and track count, and its playlists and tags (the files: their folders), kept up to date
 * as the library changes; a click on one opens it ([onOpen], the sidebar's key).
 */
@Composable
fun LibrarySourceInspector(
    scope: TrackScope.SourceScope,
    viewModel: TrackListViewModel,
    onOpen: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val tags = viewModel.tagRepository()
    val repository = koinInject<SourceRepository>()
    val infos by remember(repository) { repository.observeAll() }.collectAsState(emptyList())
    val key = SourceKeys.canonicalKey(scope.sourceName)
    val sources = infos.map { it.source }
        .filter { if (key == SourceKeys.FILES) it.type.isFile else SourceKeys.keyOf(it) == key }
    val first = sources.firstOrNull() ?: return
    val lists by remember(tags) { tags.rankedTags }.collectAsState(emptyList())
    val tracks by produceState<List<Track2>?>(null, sources, lists) {
        value = sources.flatMap { tags.getAllTracksBySource(it).getOrNull().orEmpty() }.distinctBy { it.id }
    }
    val own = lists.filter { it.source.source in sources && it.isLibraryTag() }
    var isPinned by remember { mutableStateOf(true) }
    InspectorPanel(
        isPinned = isPinned,
        onCollapse = { isPinned = !isPinned },
        modifier = modifier.widthIn(max = 360.dp).fillMaxHeight(),
    ) {
        InspectorSourceContent(
            InspectorSourceContentData(
                source = if (key == SourceKeys.FILES) SourceKind.Files else kindOfType(first.type),
                name = if (key == SourceKeys.FILES) SourceKeys.FILES else first.displayName,
                durationLabel = tracks?.let { formatDuration(it.sumOf { track -> track.info.durationSeconds ?: 0 }) } ?: "—",
                trackCountLabel = tracks?.size?.toString(),
                showSourceSettingsAction = false,
                canCreatePlaylist = false,
                canCreateTag = false,
                playlists = own.filter { it.type == TagType.Playlist }.map { it.toTagRow() },
                tags = own.filter { it.type == TagType.Tag }.map { it.toTagRow() },
                locations = sources.filterIsInstance<Source.File>().map {
                    InspectorSourceCollectionItem(SidebarBuilder.fileSourceId(it.id), it.name, source = SourceKind.Files)
                },
                onCollectionItemClick = onOpen,
                onSync = { syncScope(viewModel) },
            ),
        )
    }
}
