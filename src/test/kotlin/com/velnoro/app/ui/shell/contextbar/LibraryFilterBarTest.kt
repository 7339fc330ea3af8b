package com.velnoro.app.ui.shell.contextbar

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import com.velnoro.app.ui.shell.library.LibraryTracksWorkArea
import com.velnoro.p3.data.filtering.FilterRepositoryImpl
import com.velnoro.p3.data.filters.SavedFilterRepository
import com.velnoro.p3.data.library.TagRepositoryImpl
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.entities.TrackEntity
import com.velnoro.p3.domain.core.PlatformListKinds
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagSource
import com.velnoro.p3.domain.core.TagType
import com.velnoro.p3.data.sources.SourceRepositoryImpl
import com.velnoro.p3.domain.repository.TrackRepository
import com.velnoro.p3.ui.components.filters.FilterCatalogFlows
import com.velnoro.p3.ui.components.filters.FilterCatalogSnapshot
import com.velnoro.p3.ui.components.filters.FilterColumnId
import com.velnoro.p3.ui.components.filters.VisibleFilterColumns
import com.velnoro.p3.ui.designsystem.TangleTheme
import com.velnoro.p3.ui.filterstate.FilterStateHolder
import com.velnoro.p3.ui.shell.contextbar.ContextBarFilters
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class LibraryFilterBarTest {
    private val folder = Files.createTempDirectory("filter-bar").toFile()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val database = LibraryDatabase(File(folder, "library.db"))
    private val library = TagRepositoryImpl(database)
    private val savedFilters = SavedFilterRepository(database)
    private val filterState = FilterStateHolder(savedFilters, VisibleFilterColumns, "tracks", library)
    private val tracks = TrackListViewModel(
        libraryRepository = library,
        trackRepository = TrackRepository(library),
        filterRepository = savedFilters,
        filterState = filterState,
        sourceRepository = SourceRepositoryImpl(database, scope),
        backgroundSync = null,
        feedbackSink = null,
        appScope = scope,
    )
    private val catalog = with(database) { FilterCatalogFlows(FilterRepositoryImpl(artistDao, albumDao, genreDao, trackDao, trackColorDao)) }

    @AfterTest
    fun close() {
        scope.cancel()
        database.close()
        folder.deleteRecursively()
    }

    @Test
    fun aDateTypedIntoTheFilterMenusDateInputNarrowsTheLibrarysTable() = runComposeUiTest {
        // Added in 2019 and in 2024 (epoch milliseconds).
        database.trackDao.insert(TrackEntity(title = "Blue Monday", addedAt = 1_560_000_000_000))
        database.trackDao.insert(TrackEntity(title = "Red Light", addedAt = 1_710_000_000_000))
        setContent {
            TangleTheme {
                Column {
                    LibraryFilterBar(filterState, tracks, catalogFlows = catalog)
                    LibraryTracksWorkArea(tracks, null, Modifier.weight(1f))
                }
            }
        }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Red Light").fetchSemanticsNodes().isNotEmpty() }

        // Add the column, pick its operator in the menu's operator list, type the date.
        onNodeWithTag("context-filter-bar:add").performClick()
        onNodeWithTag("context-filter-field:addedOn").performScrollTo().performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("ui-shell:filter-menu:AddedOn").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("In the last").performClick()
        onNodeWithTag("ui-shell:filter-operator:AddedOn:Before").performClick()
        onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("ui-shell:filter-menu:AddedOn"))).performTextInput("01012022")

        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Red Light").fetchSemanticsNodes().isEmpty() }
        onAllNodesWithText("Blue Monday").fetchSemanticsNodes().single()
    }

    @Test
    fun saveAsNewSavesTheBarsRowsUnderTheNameAndIconChosenInTheSaveFilterDialog() = runComposeUiTest {
        setContent { TangleTheme { LibraryFilterBar(filterState, tracks, catalogFlows = catalog) } }
        filterState.setTextFilterValue(FilterColumnId.Title, null, "Blue", "title")
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Save as new").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Save as new").performClick()
        val name = hasTestTag("ui-shell:save-filter-dialog:name-input")
        onNode(hasSetTextAction() and (name or hasAnyAncestor(name))).performTextInput("Old")
        onNodeWithTag("ui-shell:save-filter-dialog:icon:disc").performClick()
        onNodeWithTag("ui-shell:save-filter-dialog:save").performClick()
        waitUntil(timeoutMillis = 10_000) { runBlocking { savedFilters.loadFilters() }.any { it.name == "Old" && it.payload?.iconKey == "disc" } }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("ui-shell:save-filter-dialog").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun theAdvancedFiltersRowsJoinedByAllOrAnyNarrowTheLibrarysTable() = runComposeUiTest {
        listOf("Blue Monday", "Red Light", "Green Day").forEach { database.trackDao.insert(TrackEntity(title = it)) }
        setContent {
            TangleTheme {
                Column {
                    LibraryFilterBar(filterState, tracks, catalogFlows = catalog)
                    LibraryTracksWorkArea(tracks, null, Modifier.weight(1f))
                }
            }
        }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Green Day").fetchSemanticsNodes().isNotEmpty() }
        fun shown(title: String) = onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty()

        // Add filter -> Advanced filter opens the menu under its chip; each "Filter" adds a Title row to Where.
        onNodeWithTag("context-filter-bar:add").performClick()
        onNodeWithTag("context-filter-field:advanced").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("ui-shell:advanced-filter-menu").fetchSemanticsNodes().isNotEmpty() }
        listOf("blue", "red").forEach { word ->
            onNode(hasText("Filter") and hasAnyAncestor(hasTestTag("ui-shell:advanced-filter-menu"))).performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("ui-shell:advanced-filter-fields").fetchSemanticsNodes().isNotEmpty() }
            onNode(hasText("Title") and hasAnyAncestor(hasTestTag("ui-shell:advanced-filter-fields"))).performScrollTo().performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("ui-shell:filter-menu:Title").fetchSemanticsNodes().isNotEmpty() }
            onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("ui-shell:filter-menu:Title"))).performTextInput(word)
            // A click elsewhere in the menu closes the row's editor (the editor takes that click).
            onNodeWithText("Where").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("ui-shell:filter-menu:Title").fetchSemanticsNodes().isEmpty() }
        }
        // All are true: no title holds both words.
        waitUntil(timeoutMillis = 10_000) { !shown("Blue Monday") && !shown("Red Light") }
        onNode(hasText("All are true") and hasAnyAncestor(hasTestTag("ui-shell:advanced-filter-menu"))).performClick()
        onNodeWithText("Any is true").performClick()
        waitUntil(timeoutMillis = 10_000) { shown("Blue Monday") && shown("Red Light") }
        check(!shown("Green Day"))
    }

    @Test
    fun aColumnAddedToTheBarShowsItsNameOnItsChipUntilItHasAValue() = runComposeUiTest {
        setContent { TangleTheme { LibraryFilterBar(filterState, tracks, catalogFlows = catalog) } }
        onNodeWithTag("context-filter-bar:add").performClick()
        onNodeWithTag("context-filter-field:addedOn").performScrollTo().performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("context-filter-chip:addedOn").fetchSemanticsNodes().isNotEmpty() }
        onNode(hasText("Added On") and hasAnyAncestor(hasTestTag("context-filter-chip:addedOn")), useUnmergedTree = true).assertExists()
    }

    @Test
    fun theDesktopMenuOffersAPlatformListUnderItsShownName() {
        val liked = Tag(TagSource.Active(Source.Spotify(1), "liked"), "liked", TagType.Playlist, platformListKind = PlatformListKinds.SpotifyLikedTracks)
        val playlists = VisibleFilterColumns.findColumn(FilterColumnId.Playlists)!!
        val options = ContextBarFilters.matchingOptions(playlists, "Liked Songs", FilterCatalogSnapshot(), listOf(liked), emptyList(), emptyList(), null, false)
        assertEquals(listOf("Liked Songs"), options.map { it.label })
    }
}
