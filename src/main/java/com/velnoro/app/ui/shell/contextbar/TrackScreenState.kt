package com.velnoro.app.ui.shell.contextbar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.velnoro.app.ui.screens.tracks.ContextBadgeAvailability
import com.velnoro.app.ui.screens.tracks.ContextPendingChanges
import com.velnoro.app.ui.screens.tracks.LibraryScope
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import com.velnoro.app.ui.screens.tracks.TrackScope
import com.velnoro.app.ui.screens.tracks.TracksScreenDependencies
import com.velnoro.mobile.ui.shell.host.CompactSelectionHost
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceInfo
import com.velnoro.p3.domain.core.SyncInstant
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagType
import com.velnoro.p3.domain.filtering.SavedUiFilterPayload
import com.velnoro.p3.domain.filtering.SourceKeys
import com.velnoro.p3.domain.filtering.sourceKeysForValue
import com.velnoro.p3.platform.sync.SyncState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.datetime.TimeZone

/**
 * The tracks screen as the Library's context bar reads it ([LibraryContextBar]'s view model): the
 * search and whether its count is still coming, the count of the tracks kept, the scope as the bar
 * tells it apart with the source it selects, the lists and sources, the sync work waiting in the
 * scope's sources (changes, a sync waiting for review, one running) and the scope's last sync.
 * Built over the tracks' view model, its filter and its sync service.
 */
class TrackScreenState(val tracks: TrackListViewModel, scope: CoroutineScope) {
    data class Search(val text: String, val isSearching: Boolean)

    /** The source the scope selects ([sourceId] its key), whether it lives on this computer, and the scope's name. */
    data class Selection(val sourceId: String?, val isLocal: Boolean, val label: String)

    data class Scope(val scope: LibraryScope, val selection: Selection, val trackScope: TrackScope)

    data class Catalog(
        val playlists: List<Tag> = emptyList(),
        val tags: List<Tag> = emptyList(),
        val sources: List<SourceInfo> = emptyList(),
        val selectedIds: Set<Long> = emptySet(),
        val pendingChanges: ContextPendingChanges = ContextPendingChanges(),
        val badgeAvailability: ContextBadgeAvailability? = null,
    )

    /** The scope's sources: changes wait in them, a sync waits for their review, one runs, one was interrupted. */
    data class SyncStatus(
        val hasChanges: Boolean = false,
        val needsReview: Boolean = false,
        val running: Boolean = false,
        val interrupted: Boolean = false,
    )

    private val sync = tracks.backgroundSync
    private val states = sync?.syncStates ?: flowOf(emptyMap())
    private val infos = sync?.sourceInfos ?: flowOf(emptyMap())

    val searchState: StateFlow<Search> = combine(tracks.searchQuery, tracks.summary) { text, summary ->
        Search(text, text.isNotBlank() && summary == null)
    }.stateIn(scope, SharingStarted.Eagerly, Search(tracks.searchQuery.value, false))

    val matchCount: StateFlow<Long?> = tracks.summary.map { it?.trackCount }.stateIn(scope, SharingStarted.Eagerly, null)

    val scopeState: StateFlow<Scope> = combine(tracks.trackScope, infos) { current, sources ->
        val scopeSources = sourcesOf(current, sources.keys)
        // The row's own source: the Files row's title stays Files over its folders.
        val source = scopeSources.firstOrNull { current is TrackScope.SourceScope && SourceKeys.keyOf(it) == SourceKeys.normalize(current.sourceName) }
        Scope(
            LibraryScope.of(current),
            Selection(source?.let(SourceKeys::keyOf), source?.type?.isFile == true, labelOf(current, source)),
            current,
        )
    }.stateIn(scope, SharingStarted.Eagerly, Scope(LibraryScope.All, Selection(null, false, "Library"), TrackScope.AllSources))

    val catalog: StateFlow<Catalog> = combine(tracks.tagListState, tracks.getSelectedTrackIds(), states) { meta, selected, syncStates ->
        val keys = { filter: (SyncState) -> Boolean -> syncStates.filterValues(filter).keys.map(SourceKeys::keyOf).toSet() }
        Catalog(
            playlists = meta.allTags.filter { it.type == TagType.Playlist },
            tags = meta.allTags.filter { it.type == TagType.Tag },
            sources = meta.sourceInfos,
            selectedIds = selected,
            pendingChanges = meta.contextPendingChanges.copy(
                syncingSourceKeys = keys { it is SyncState.Completed || it is SyncState.QueuedState },
                interruptedSourceKeys = keys { it is SyncState.FailedState },
            ),
            badgeAvailability = meta.contextBadgeAvailability,
        )
    }.stateIn(scope, SharingStarted.Eagerly, Catalog())

    val syncStatus: StateFlow<SyncStatus> = combine(scopeState, catalog, states) { current, meta, syncStates ->
        val scoped = sourcesOf(current.trackScope, meta.sources.map { it.source } + syncStates.keys).toSet()
        val inScope = { info: SourceInfo -> info.source in scoped }
        SyncStatus(
            hasChanges = meta.pendingChanges.sumPendingChanges(meta.sources, inScope) > 0,
            needsReview = scoped.any { syncStates[it] is SyncState.CancelledState },
            running = scoped.any { syncStates[it] is SyncState.Completed || syncStates[it] is SyncState.QueuedState },
            interrupted = scoped.any { syncStates[it] is SyncState.FailedState },
        )
    }.stateIn(scope, SharingStarted.Eagerly, SyncStatus())

    val savedUiFilterPayload: StateFlow<SavedUiFilterPayload?> =
        tracks.filterState.currentFilter.map { it?.payload }.stateIn(scope, SharingStarted.Eagerly, null)

    val syncActivity: StateFlow<ContextSyncActivity> = syncStatus.map {
        ContextSyncActivity(inProgress = it.running, restoring = it.needsReview, blocked = it.interrupted)
    }.stateIn(scope, SharingStarted.Eagerly, ContextSyncActivity())

    /** When the scope's sources last synced, shown in the zone of this computer. */
    val lastSync: StateFlow<SyncInstant?> = combine(tracks.trackScope, infos) { current, sources ->
        sourcesOf(current, sources.keys).mapNotNull { sources[it]?.lastSuccessfulSyncAt }.maxOrNull()
            ?.let { SyncInstant(it, TimeZone.currentSystemDefault()) }
    }.stateIn(scope, SharingStarted.Eagerly, null)

    fun onQueryChange(text: String) = tracks.onQueryChange(text)

    /** Starts or ends picking tracks: ending it clears the picked tracks. */
    fun toggleSelectionMode(host: CompactSelectionHost?) {
        if (host?.isSelecting == true) tracks.onClearSelection()
        host?.toggleSelecting()
    }

    private fun labelOf(scope: TrackScope, source: Source?): String = when (scope) {
        TrackScope.AllSources -> "Library"
        is TrackScope.SourceScope -> source?.displayName ?: scope.sourceName
        is TrackScope.PlaylistScope -> scope.tag.name
        TrackScope.HiddenTracks -> "Hidden tracks"
        is TrackScope.CapturedScope -> "Captured"
    }
}

/** The sources of [scope] among [sources]: a source's own, a list's source, else all of them. */
private fun sourcesOf(scope: TrackScope, sources: Collection<Source>): List<Source> = when (scope) {
    is TrackScope.SourceScope -> sources.filter { SourceKeys.keyOf(it) in sourceKeysForValue(scope.sourceName) }
    is TrackScope.PlaylistScope -> sources.filter { it == scope.tag.source.source }
    else -> sources.toList()
}

/** Syncs the sources of [tracks]' scope: all of them for the whole library, a list through its source (not while its review waits). */
fun syncScope(tracks: TrackListViewModel) {
    val sync = tracks.backgroundSync ?: return
    when (val current = tracks.trackScope.value) {
        TrackScope.AllSources -> sync.startSyncAll()
        is TrackScope.PlaylistScope -> sync.requestTagSync(current.tag)
        else -> sync.startSyncOf(sourcesOf(current, sync.syncStates.value.keys + sync.sourceInfos.value.keys))
    }
}

/** The tracks screen of [dependencies] as its context bar reads it, for as long as the bar is shown. */
@Composable
fun rememberTrackScreen(dependencies: TracksScreenDependencies): TrackScreenState {
    val scope = rememberCoroutineScope()
    return remember(dependencies) { TrackScreenState(dependencies.tracksNavigator, scope) }
}
