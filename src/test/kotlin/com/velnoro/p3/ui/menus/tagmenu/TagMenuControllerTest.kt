package com.velnoro.p3.ui.menus.tagmenu

import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.data.library.TagRepositoryImpl
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.entities.TrackEntity
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class TagMenuControllerTest {
    private val folder = Files.createTempDirectory("tag-menu").toFile()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val database = LibraryDatabase(File(folder, "library.db"))
    private val library = TagRepositoryImpl(database)
    private val events = mutableListOf<String>()
    private val analytics = object : AnalyticsTracker {
        override val isBusy = MutableStateFlow(false)
        override fun track(name: String, props: Map<String, Any?>) { events += "$name:${props["action"]}" }
        override fun trackScreen(screen: String) = Unit
    }

    @AfterTest
    fun close() {
        scope.cancel()
        database.close()
        folder.deleteRecursively()
    }

    private suspend fun awaitTags(trackId: Long, expected: List<Tag>) = withTimeout(10_000) {
        while (library.getTrackById(trackId)?.tags?.map { it.name } != expected.map { it.name }) delay(20)
    }

    @Test
    fun aTrackTaggedThroughTheMenuIsInTheListAndUntaggedAgain() = runBlocking {
        val track = database.trackDao.insert(TrackEntity(title = "Song"))
        val warmUp = library.createNewTag("Warm-up", emptyList(), TagType.Tag, emptyList()).getOrNull()!!.single()
        val menu = TagMenuController(library, scope, analytics)
        val selection = TagMenuSelection.SingleSelection(track, emptyMap())

        menu.submitSelection(selection, TagCategory.All, listOf(warmUp))
        withTimeout(10_000) { while (menu.uiState.value.isLoading) delay(20) }
        menu.toggleTag(selection, warmUp)
        awaitTags(track, listOf(warmUp))
        assertEquals(listOf("Warm-up"), menu.uiState.value.currentTags.map { it.name })

        menu.toggleTag(selection, warmUp)
        awaitTags(track, emptyList())
        // The change is reported once the write is done, so it may follow the track's new tags.
        withTimeout(10_000) { while (events.size < 2) delay(20) }
        assertEquals(listOf("tag.assignment_changed:assigned", "tag.assignment_changed:unassigned"), events)
    }

    @Test
    fun aBulkSelectionTagsEveryTrackOnce() = runBlocking {
        val (a, b) = listOf("A", "B").map { database.trackDao.insert(TrackEntity(title = it)) }
        val crate = library.createNewTag("Crate", emptyList(), TagType.Tag, emptyList()).getOrNull()!!.single()
        library.addTagToTrack(a, null, crate)
        val menu = TagMenuController(library, scope, analytics)
        val selection = TagMenuSelection.BulkSelection(mapOf(a to emptyMap(), b to emptyMap()))

        // Only A has the list, so it is not assigned to both: the toggle adds it to B and leaves A's as it is.
        menu.submitSelection(selection, TagCategory.All, listOf(crate))
        withTimeout(10_000) { while (menu.uiState.value.isLoading) delay(20) }
        menu.toggleTag(selection, crate)
        awaitTags(b, listOf(crate))
        assertEquals(1, library.getPlaylistPositionsForTag(crate).count { it.trackId == a })
    }
}
