package com.velnoro.p3.data.library

import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.entities.TrackEntity
import com.velnoro.p3.domain.core.MovedEntry
import com.velnoro.p3.domain.core.PlaylistEntryRef
import com.velnoro.p3.domain.core.TagType
import com.velnoro.p3.domain.filtering.FilterQuery
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class TagRepositoryImplTest {
    @Test
    fun aTrackTaggedIntoAPlaylistComesBackInOrder() = runBlocking {
        LibraryDatabase(File(Files.createTempDirectory("store").toFile(), "library.db")).use { db ->
            val (a, b, c) = listOf("A", "B", "C").map { db.trackDao.insert(TrackEntity(title = it)) }
            val repository = TagRepositoryImpl(db)
            val playlist = repository.createNewTag("Warm-up", emptyList(), TagType.Playlist, emptyList()).getOrNull()!!.single()

            repository.addPlaylistEntries(listOf(PlaylistEntryRef(a, null), PlaylistEntryRef(c, null)), playlist)
            repository.tagEntries(listOf(PlaylistEntryRef(b, null)), playlist, afterTrackId = a)
            assertEquals(listOf(a, b, c), repository.getPlaylistPositionsForTag(playlist).map { it.trackId })

            // C moves to the top; a second B goes after the first.
            repository.moveTracksInPlaylist(playlist, listOf(MovedEntry(c, "", 0, null, null, 0)))
            repository.insertTracks(listOf(b), playlist, anchorTrackId = b, anchorTrackIdAtSource = null, position = 0)
            val keys = repository.getAllPlaylistOccurrenceKeys(playlist, FilterQuery()).getOrNull()!!
            assertEquals(listOf(c to 0, a to 1, b to 2, b to 3), keys.map { it.trackId to it.position })
            assertEquals(listOf(playlist), repository.getTagsForTracks(listOf(b)).getOrNull())
        }
    }
}
