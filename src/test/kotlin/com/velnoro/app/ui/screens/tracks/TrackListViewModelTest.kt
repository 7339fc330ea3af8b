package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.ui.components.filters.FilterOperator
import com.velnoro.p3.ui.components.filters.FilterColumnId
import kotlinx.coroutines.flow.first
import kotlin.test.assertFalse
import androidx.paging.PagingDataEvent
import androidx.paging.PagingDataPresenter
import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.data.filters.SavedFilterRepository
import com.velnoro.p3.data.library.TagRepositoryImpl
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.TrackEntity
import com.velnoro.p3.data.sources.SourceRepositoryImpl
import com.velnoro.p3.domain.core.PlaylistItemKey
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.TagType
import com.velnoro.p3.domain.items.TrackItem
import com.velnoro.p3.domain.repository.TrackRepository
import com.velnoro.p3.ui.components.filters.FilterColumnCatalog
import com.velnoro.p3.ui.filterstate.FilterStateHolder
import com.velnoro.p3.ui.screens.tracks.cache.ProgressiveSearchController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.io.File
import java.nio.file.Files
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class TrackListViewModelTest {
    private val folder = Files.createTempDirectory("tracks-table").toFile()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val database = LibraryDatabase(File(folder, "library.db"))
    private val library = TagRepositoryImpl(database)
    private val viewModel = TrackListViewModel(
        libraryRepository = library,
        trackRepository = TrackRepository(library),
        filterRepository = SavedFilterRepository(database),
        filterState = FilterStateHolder(SavedFilterRepository(database), FilterColumnCatalog, "tracks", library),
        sourceRepository = SourceRepositoryImpl(database, scope),
        backgroundSync = null,
        feedbackSink = null,
        appScope = scope,
    )

    /** The table's rows, as the library's list presents the pages. */
    private val rows = object : PagingDataPresenter<TrackItem>(EmptyCoroutineContext) {
        override suspend fun presentPagingDataEvent(event: PagingDataEvent<TrackItem>) = Unit
    }

    @AfterTest
    fun close() {
        scope.cancel()
        database.close()
        folder.deleteRecursively()
    }

    private suspend fun awaitTitles(expected: List<String>) = withTimeout(10_000) {
        while (rows.snapshot().items.map { it.track.info.title } != expected) delay(20)
    }

    @Test
    fun aHeaderClickSortsTheTableByItsColumn() = runBlocking {
        listOf("Bravo", "Charlie", "Alpha").forEach { database.trackDao.insert(TrackEntity(title = it)) }
        scope.launch { viewModel.pagedTracks.collectLatest { rows.collectFrom(it) } }
        awaitTitles(listOf("Bravo", "Charlie", "Alpha"))

        viewModel.onSortChange(viewModel.sortFlow.value.toggle("title"))
        awaitTitles(listOf("Alpha", "Bravo", "Charlie"))
        viewModel.onSortChange(viewModel.sortFlow.value.toggle("title"))
        awaitTitles(listOf("Charlie", "Bravo", "Alpha"))
    }

    @Test
    fun aHiddenTrackLeavesTheTableAndComesBackFromTheHiddenTracks() = runBlocking {
        val (alpha, bravo) = listOf("Alpha", "Bravo").map { database.trackDao.insert(TrackEntity(title = it)) }
        scope.launch { viewModel.pagedTracks.collectLatest { rows.collectFrom(it) } }
        awaitTitles(listOf("Alpha", "Bravo"))

        val track = viewModel.resolveTracks(setOf(bravo), emptyList()).single()
        viewModel.applyAction(track, viewModel.availableActions(track).single())
        awaitTitles(listOf("Alpha"))

        viewModel.selectScope(TrackScope.HiddenTracks, "hidden:tracks")
        awaitTitles(listOf("Bravo"))
        viewModel.applyAction(track, viewModel.availableActions(track).single())
        awaitTitles(emptyList())
        viewModel.selectScope(TrackScope.AllSources, "source:all")
        awaitTitles(listOf("Alpha", "Bravo"))
        assertEquals(alpha, viewModel.resolveTracks(setOf(alpha), emptyList()).single().id)
    }

    @Test
    fun theScreenStateGathersTheSearchTheSelectionAndAnEditedFilter() = runBlocking<Unit> {
        val id = database.trackDao.insert(TrackEntity(title = "Alpha"))
        viewModel.selectTrackIds(setOf(id))
        viewModel.onQueryChange("alp")
        val stats = withTimeout(10_000) { viewModel.screen.statsState.first { it.selectedTrackCount == 1 && it.debouncedQuery == "alp" } }
        assertFalse(stats.isFilterDirty)
        assertEquals(setOf(id), viewModel.folderState.value.selectedTrackIds)

        viewModel.filterState.setTextFilterValue(FilterColumnId.Title, FilterOperator.Contains, "blue", "")
        withTimeout(10_000) { viewModel.screen.screenState.first { it.hasActiveFilters && it.isFilterDirty } }
    }

    @Test
    fun aQueryTypedBackWithinTheSearchPauseStillEndsItsSearch() = runBlocking<Unit> {
        database.trackDao.insert(TrackEntity(title = "Alpha"))
        val analytics = object : AnalyticsTracker {
            override val isBusy = MutableStateFlow(false)
            override fun track(name: String, props: Map<String, Any?>) = Unit
            override fun trackScreen(screen: String) = Unit
        }
        val search = ProgressiveSearchController(library, viewModel.filterState, analytics, scope)
        search.setQuery("alp")
        withTimeout(10_000) { search.phase.first { it.totalResults == 1 && !it.isSearching } }
        // One more letter and back again before the pause ends: the debounced text stays "alp".
        search.setQuery("alph")
        search.setQuery("alp")
        withTimeout(10_000) { search.phase.first { it.totalResults == 1 && !it.isSearching } }
    }

    @Test
    fun anOpenListCountsItsEntriesThatNoSourcePlays() = runBlocking<Unit> {
        val ids = listOf("Alpha", "Bravo").map { database.trackDao.insert(TrackEntity(title = it)) }
        val list = library.createNewTag("Mix", emptyList(), TagType.Playlist, emptyList()).getOrNull()!!.single()
        library.insertTracks(ids, list, null, null, 0)
        viewModel.selectScope(TrackScope.PlaylistScope(list), "playlist")
        // Tracks that no source holds can't be played: both entries count as unavailable.
        val badge = withTimeout(10_000) { viewModel.tagListState.first { it.contextBadgeAvailability != null } }.contextBadgeAvailability
        assertEquals(2, badge?.unavailableCount)
        viewModel.selectScope(TrackScope.AllSources, "source:all")
        withTimeout(10_000) { viewModel.tagListState.first { it.contextBadgeAvailability == null } }
    }

    @Test
    fun deletingTheOpenListShowsTheWholeLibraryAgain() = runBlocking<Unit> {
        database.sourceInstanceDao.insert(SourceInstanceEntity(type = "LocalFolder", location = "/music"))
        val folder = SourceRepositoryImpl(database, scope).observeAll().first { it.isNotEmpty() }.single().source
        val list = library.createNewTag("Mix", listOf(folder), TagType.Playlist, emptyList()).getOrNull()!!.single()
        viewModel.selectScope(TrackScope.PlaylistScope(list), "playlist")
        delay(300)
        assertEquals(TrackScope.PlaylistScope(list), viewModel.trackScope.value)
        // A list not yet made at its source goes at once.
        library.markTagAsPendingDeletion(list)
        withTimeout(10_000) { viewModel.trackScope.first { it == TrackScope.AllSources } }
    }

    @Test
    fun selectingAllOccurrencesOfAPartlyLoadedListSelectsAllTheirTracks() = runBlocking<Unit> {
        val (loaded, unloaded) = listOf(1L, 2L).map { PlaylistItemKey(Source.Tangle(1), "mix", it, it.toInt() - 1) }
        viewModel.selectPlaylistOccurrences(listOf(loaded)) { listOf(loaded, unloaded) }
        withTimeout(10_000) { viewModel.getSelectedTrackIds().first { it == setOf(1L, 2L) } }
    }
}
