package com.velnoro.app.ui.shell.dialogs

import com.velnoro.p3.data.library.TagRepositoryImpl
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.TrackEntity
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.TagType
import com.velnoro.p3.ui.menus.tagmenu.TagMenuSelection
import com.velnoro.p3.ui.screens.tracks.tagging.TagOperations
import com.velnoro.p3.ui.tags.ListPresentationKind
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class CreateListTest {
    @Test
    fun aListIsCreatedOnTheChosenSourcesWhereItsKindCanBeAndTheTracksItWasOpenedForJoinIt() = runBlocking {
        LibraryDatabase(File(Files.createTempDirectory("create-list").toFile(), "library.db")).use { db ->
            val repository = TagRepositoryImpl(db)
            val library = Source.Tangle(db.sourceInstanceDao.insert(SourceInstanceEntity(type = "Tangle")))
            val spotify = Source.Spotify(db.sourceInstanceDao.insert(SourceInstanceEntity(type = "Spotify")))
            val track = db.trackDao.insert(TrackEntity(title = "Intro"))
            val controller = CreateListDialogController(TagOperations(repository))
            val request = CreateListRequest(ListPresentationKind.Tag, listOf(library, spotify), spotify.id,
                CreateListAssignmentContext(listOf(track), TagMenuSelection.SingleSelection(track, emptyMap())), " Warm up ")

            // Spotify holds no tags: it is not preselected and can't be chosen, so nothing can be made yet.
            controller.applyRequest(request)
            controller.toggleSource(spotify.id)
            assertEquals(emptySet(), controller.state.value.selectedSourceIds)
            assertFalse(controller.createList(request, null, controller.state.value).attempted)

            // As a playlist it can be made on both.
            controller.setType(ListPresentationKind.Playlist)
            controller.toggleSource(library.id)
            controller.toggleSource(spotify.id)
            val result = controller.createList(request, null, controller.state.value)
            assertEquals(emptySet(), result.failedSourceIds)
            val lists = repository.getRankedTags().first().filter { it.name == "Warm up" }
            assertEquals(setOf(library.id, spotify.id), lists.map { it.source.source.id }.toSet())
            assertEquals(setOf(TagType.Playlist), lists.map { it.type }.toSet())
            assertEquals(lists.map { it.id }.toSet(), repository.getTrackIdsByTags(lists).filterValues { track in it }.keys.map { it.id }.toSet())
        }
    }
}
