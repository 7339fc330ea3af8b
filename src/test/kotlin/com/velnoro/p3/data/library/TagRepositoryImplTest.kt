package com.velnoro.p3.data.library

import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.TrackEntity
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.domain.core.TrackVisibilityScope
import com.velnoro.p3.domain.filtering.AndFilter
import com.velnoro.p3.domain.filtering.AnyTagFilter
import com.velnoro.p3.domain.filtering.GreaterThanNode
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

    @Test
    fun mergedTracksComeApartWithTheirPlacesInLists() = runBlocking {
        LibraryDatabase(File(Files.createTempDirectory("store").toFile(), "library.db")).use { db ->
            val folder = db.sourceInstanceDao.insert(SourceInstanceEntity(type = "LocalFolder", location = "/music"))
            val (a, b) = listOf("a.mp3", "b.flac").map { file ->
                db.trackDao.insert(TrackEntity(title = "Song")).also { db.trackDao.insertSourceTrack(SourceTrackEntity(trackId = it, sourceId = folder, idAtSource = file)) }
            }
            val repository = TagRepositoryImpl(db)
            val tag = repository.createNewTag("Keep", emptyList(), TagType.Tag, emptyList()).getOrNull()!!.single()
            repository.addTagToTrack(b, "b.flac", tag)

            val merged = repository.mergeTracks(listOf(a, b), keepId = a).getOrNull()!!
            assertEquals(listOf("a.mp3", "b.flac"), merged.sources.map { it.idAtSource })
            assertEquals(listOf(tag), merged.tags)
            assertEquals(a, repository.findTrackIdBySource(merged.sources[1].source, "b.flac"))
            assertEquals(1, repository.getTrackCount(AndFilter(emptyList())).getOrNull())

            repository.unmergeTrack(a)
            assertEquals(b, repository.findTrackIdBySource(merged.sources[1].source, "b.flac"))
            assertEquals(setOf(b), repository.getTrackIdsByTags(listOf(tag)).getValue(tag))
        }
    }

    @Test
    fun filtersReadListsAndFieldsAndLeaveHiddenTracksOut() = runBlocking {
        LibraryDatabase(File(Files.createTempDirectory("store").toFile(), "library.db")).use { db ->
            val (slow, fast, hidden) = listOf(90f, 128f, 140f).map { db.trackDao.insert(TrackEntity(title = "$it", bpm = it)) }
            db.trackDao.setHidden(listOf(hidden), true)
            val repository = TagRepositoryImpl(db)
            val tag = repository.createNewTag("Peak", emptyList(), TagType.Tag, emptyList()).getOrNull()!!.single()
            listOf(slow, hidden).forEach { repository.addTagToTrack(it, null, tag) }

            assertEquals(listOf(fast), repository.getAllTrackIdsForQuery(FilterQuery(GreaterThanNode("bpm", 100))).getOrNull())
            assertEquals(listOf(fast, hidden), repository.getAllTrackIdsForQuery(FilterQuery(GreaterThanNode("bpm", 100), scope = TrackVisibilityScope.All)).getOrNull())
            assertEquals(listOf(slow), repository.getAllTrackIdsForQuery(FilterQuery(AnyTagFilter("tags", listOf(TagKeys.keyOf(tag))))).getOrNull())
        }
    }
}
