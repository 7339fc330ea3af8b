package com.velnoro.p3.ui.filterstate

import androidx.paging.PagingDataEvent
import androidx.paging.PagingDataPresenter
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import com.velnoro.p3.data.filters.SavedFilterRepository
import com.velnoro.p3.data.library.TagRepositoryImpl
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.entities.TrackEntity
import com.velnoro.p3.data.sources.SourceRepositoryImpl
import com.velnoro.p3.domain.filtering.FilterQuery
import com.velnoro.p3.domain.items.TrackItem
import com.velnoro.p3.domain.repository.TrackRepository
import com.velnoro.p3.ui.components.filters.FilterColumnCatalog
import com.velnoro.p3.ui.components.filters.FilterColumnId
import com.velnoro.p3.ui.components.filters.FilterConjunction
import com.velnoro.p3.ui.components.filters.FilterOperator
import com.velnoro.p3.ui.components.filters.FilterRowUi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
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
import kotlin.test.assertTrue

class FilterStateTest {
    private val folder = Files.createTempDirectory("filter-state").toFile()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val database = LibraryDatabase(File(folder, "library.db"))
    private val library = TagRepositoryImpl(database)
    private val savedFilters = SavedFilterRepository(database)
    private val filterState = FilterStateHolder(savedFilters, FilterColumnCatalog, "tracks", library)

    @AfterTest
    fun close() {
        scope.cancel()
        database.close()
        folder.deleteRecursively()
    }

    private suspend fun titlesKeptBy(state: FilterStateHolder): List<String> {
        val ids = library.getAllTrackIdsForQuery(FilterQuery(state.predicate.value)).getOrNull().orEmpty()
        return library.getTracksByIds(ids).let { tracks -> ids.map { tracks.getValue(it).info.title } }
    }

    @Test
    fun aFilterRowBuiltInTheBarNarrowsTheTracksTable() = runBlocking {
        listOf("Blue Monday" to 130f, "Blue Train" to 96f, "Red Light" to 128f).forEach { (title, bpm) ->
            database.trackDao.insert(TrackEntity(title = title, bpm = bpm))
        }
        val viewModel = TrackListViewModel(
            libraryRepository = library,
            trackRepository = TrackRepository(library),
            filterRepository = savedFilters,
            filterState = filterState,
            sourceRepository = SourceRepositoryImpl(database, scope),
            backgroundSync = null,
            feedbackSink = null,
            appScope = scope,
        )
        val rows = object : PagingDataPresenter<TrackItem>(EmptyCoroutineContext) {
            override suspend fun presentPagingDataEvent(event: PagingDataEvent<TrackItem>) = Unit
        }
        scope.launch { viewModel.pagedTracks.collectLatest { rows.collectFrom(it) } }
        suspend fun awaitTitles(expected: List<String>) = withTimeout(10_000) {
            while (rows.snapshot().items.map { it.track.info.title } != expected) delay(20)
        }
        awaitTitles(listOf("Blue Monday", "Blue Train", "Red Light"))

        filterState.setTextFilterValue(FilterColumnId.Title, FilterOperator.Contains, "blue", "")
        awaitTitles(listOf("Blue Monday", "Blue Train"))
        filterState.setTextFilterValue(FilterColumnId.Bpm, FilterOperator.GreaterOrEqual, "120", "")
        awaitTitles(listOf("Blue Monday"))

        viewModel.resetFilters()
        awaitTitles(listOf("Blue Monday", "Blue Train", "Red Light"))
    }

    @Test
    fun aSavedFilterIsAppliedByName() = runBlocking {
        listOf("Alpha" to "Kraftwerk", "Bravo" to "Can", "Charlie" to "Kraftwerk").forEach { (title, artist) ->
            database.trackDao.insert(TrackEntity(title = title, artists = artist))
        }
        val row = FilterRowUi.create(columnId = FilterColumnId.Artist, operator = FilterOperator.Contains, initialValue = "kraft")
        savedFilters.saveFilter("Krautrock", "", buildSavedPayload(listOf(row)))

        assertEquals(false, filterState.applySavedFilter("No such filter"))
        assertTrue(filterState.applySavedFilter("krautrock"))
        assertEquals(listOf("Alpha", "Charlie"), titlesKeptBy(filterState))
        assertEquals(listOf(FilterColumnId.Artist), filterState.state.value.activeChips.map { it.columnId })
    }

    @Test
    fun rowsJoinByTheirConjunctionAndAnExcludedColumnKeepsWhatItDoesNotMatch() = runBlocking {
        listOf("Alpha" to 90f, "Bravo" to 125f, "Charlie" to 140f).forEach { (title, bpm) ->
            database.trackDao.insert(TrackEntity(title = title, bpm = bpm))
        }
        fun row(conjunction: FilterConjunction?, column: FilterColumnId, operator: FilterOperator, value: String) =
            FilterRowUi.create(columnId = column, operator = operator, initialValue = value).copy(conjunction = conjunction)
        val alphaOrFast = listOf(
            row(null, FilterColumnId.Title, FilterOperator.Contains, "alpha"),
            row(FilterConjunction.Or, FilterColumnId.Bpm, FilterOperator.GreaterThan, "130"),
        )
        savedFilters.saveFilter("Alpha or fast", "", buildSavedPayload(alphaOrFast))
        filterState.applySavedFilter("Alpha or fast")
        assertEquals(listOf("Alpha", "Charlie"), titlesKeptBy(filterState))

        filterState.resetFilter()
        filterState.setTextFilterValue(FilterColumnId.Bpm, FilterOperator.GreaterThan, "100", "")
        assertEquals(listOf("Bravo", "Charlie"), titlesKeptBy(filterState))
        filterState.setFilterColumnExcluded(FilterColumnId.Bpm, true)
        assertEquals(listOf("Alpha"), titlesKeptBy(filterState))
    }

    @Test
    fun aKeyRowOnAFlatMajorKeyKeepsItsCompatibleKeys() = runBlocking {
        listOf("Alpha" to "Db", "Bravo" to "Ab", "Charlie" to "C").forEach { (title, key) ->
            database.trackDao.insert(TrackEntity(title = title, musicalKey = key))
        }
        filterState.setTextFilterValue(FilterColumnId.Key, FilterOperator.Matches, "Db", "")
        assertEquals(listOf("Alpha", "Bravo"), titlesKeptBy(filterState).sorted())
    }
}
