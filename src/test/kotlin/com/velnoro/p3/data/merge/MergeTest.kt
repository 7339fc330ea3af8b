package com.velnoro.p3.data.merge

import com.velnoro.app.ui.shell.dialogs.chooseKey
import com.velnoro.app.ui.shell.dialogs.findTag
import com.velnoro.app.ui.shell.dialogs.linkGroupMembers
import com.velnoro.p3.data.library.TagRepositoryImpl
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.entities.TrackEntity
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.domain.merge.DuplicateMerger
import com.velnoro.p3.domain.merge.MergeCandidate
import com.velnoro.p3.domain.merge.SimilarityScorer
import com.velnoro.p3.domain.merge.TrackFingerprints
import com.velnoro.p3.domain.merge.TrackSimilarityScorer
import com.velnoro.p3.domain.sync.SourceLibraryWriter
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class MergeTest {
    private fun withLibrary(block: suspend (LibraryDatabase, TagRepositoryImpl) -> Unit) = runBlocking {
        LibraryDatabase(File(Files.createTempDirectory("merge").toFile(), "library.db")).use { db -> block(db, TagRepositoryImpl(db)) }
    }

    @Test
    fun twoListsWithTheSameTracksOnTwoSourcesAreOfferedAsOneAndCombiningLinksThem() = withLibrary { db, repository ->
        val tracks = listOf("Intro", "Drift", "Outro").map { db.trackDao.insert(TrackEntity(title = it)) }
        for ((type, name) in listOf("Spotify" to "Late Night", "YouTube" to "late night!")) {
            val source = db.sourceInstanceDao.insert(SourceInstanceEntity(type = type))
            db.tagDao.insert(TagEntity(sourceId = source, idAtSource = "pl-$type", name = name, type = "Playlist", platformListKind = "playlist"))
        }
        val lists = repository.getRankedTags().first()
        lists.forEach { list -> tracks.forEach { repository.addTagToTrack(it, null, list) } }

        // As the combine scan reads the library: each list with its tracks.
        val ids = repository.getTrackIdsByTags(lists)
        val candidates = lists.map { MergeCandidate(TagKeys.key(it), it.name, it.source.source.type.name, it.linkGroupId, ids.getValue(it)) }
        val group = SimilarityScorer.findGroups(candidates, emptySet()).single()
        assertEquals(lists.map { TagKeys.key(it) }.toSet(), group.candidateKeys.toSet())
        assertEquals(100, group.confidence)

        repository.linkTags(lists)
        val linked = repository.getRankedTags().first()
        assertEquals(1, linked.map { it.linkGroupId }.distinct().filterNotNull().size)
        assertEquals(2, repository.getTagsByLinkGroupId(linked.first().linkGroupId!!).size)
        // The sidebar's and the list dialogs' key for the combined list finds both lists.
        val key = chooseKey(linked, linked.map { TagKeys.keyOf(it) }.toSet(), "")
        assertEquals(2, linkGroupMembers(findTag(key, linked)!!, linked).size)
        // Combined, they are no longer offered; kept separate, they would not have been either.
        assertEquals(emptyList(), SimilarityScorer.findGroups(candidates.map { it.copy(linkGroupId = linked.first().linkGroupId) }, emptySet()))
        val service = LinkedListMergeService(db, repository)
        service.keepSeparate(group.candidateKeys)
        assertEquals(emptyList(), SimilarityScorer.findGroups(candidates, service.keptSeparatePairs()))
    }

    @Test
    fun twoDuplicateTracksAreSuggestedMergedAndSplitAgain() = withLibrary { db, repository ->
        val folder = db.sourceInstanceDao.insert(SourceInstanceEntity(type = "LocalFolder", location = "/music"))
        val spotify = db.sourceInstanceDao.insert(SourceInstanceEntity(type = "Spotify"))
        val (a, b) = listOf(folder to "Blue Monday.flac", spotify to "spotify:track:1").map { (source, id) ->
            db.trackDao.insert(TrackEntity(title = "Blue Monday", artists = "New Order", durationSeconds = 448))
                .also { db.trackDao.insertSourceTrack(SourceTrackEntity(trackId = it, sourceId = source, idAtSource = id)) }
        }
        db.trackDao.insert(TrackEntity(title = "Blue Moon", artists = "Billie Holiday", durationSeconds = 210))
        val store = MergeSuggestionStore(db)

        val result = store.scan {}
        val suggestion = store.getPendingSuggestions(10).single()
        assertEquals(a to b, suggestion.trackAId to suggestion.trackBId)
        assertEquals(1, result.autoMergeable)

        repository.mergeTracks(listOf(a, b), keepId = a)
        store.refresh()
        assertEquals(1, repository.getAllTracks(com.velnoro.p3.domain.filtering.AndFilter(emptyList())).getOrNull()!!.count { it.info.title == "Blue Monday" })
        assertEquals(0, store.observePendingCount().first())

        // Split again, the two stay apart: the merged pair is not suggested a second time.
        repository.unmergeTrack(a)
        assertEquals(setOf(a, b), repository.getTracksByIds(listOf(a, b)).keys)
        store.scan {}
        assertEquals(0, store.observePendingCount().first())
    }

    @Test
    fun theNextSyncOfAMergedTracksSourceFindsItsListUnchangedOnTheKeptTrack() = withLibrary { db, repository ->
        val writer = SourceLibraryWriter(db)
        val spotify = Source.Spotify(db.sourceInstanceDao.insert(SourceInstanceEntity(type = "Spotify")))
        val items = listOf(SourceLibraryWriter.Item("sp1", "Drift", listOf("Ann")))
        val lists = listOf(SourceLibraryWriter.Listing("road", "Road", listOf("sp1")))
        writer.write(spotify, items, lists)
        val kept = db.trackDao.insert(TrackEntity(title = "Drift", artists = "Ann"))
        repository.mergeTracks(listOf(db.trackDao.getSourceTracksForSource(spotify.id).single().trackId, kept), kept)
        // Nothing changed at the source: no change to review, and the list's place stays on the kept track.
        assertEquals(emptyList(), writer.write(spotify, items, lists).playlists)
        assertEquals(listOf(kept), db.tagDao.getEntries(db.tagDao.find(spotify.id, "road")!!.id).map { it.trackId })
    }

    @Test
    fun aTrackThatLeftItsSourceStaysWhileATrackMergedIntoItHasOne() = withLibrary { db, repository ->
        val writer = SourceLibraryWriter(db)
        val (first, second) = List(2) { Source.Spotify(db.sourceInstanceDao.insert(SourceInstanceEntity(type = "Spotify"))) }
        val road = SourceLibraryWriter.Listing("road", "Road", listOf("sp1"))
        listOf(first, second).forEach { writer.write(it, listOf(SourceLibraryWriter.Item("sp1", "Drift", listOf("Ann"))), listOf(road)) }
        val (kept, other) = listOf(first, second).map { db.trackDao.getSourceTracksForSource(it.id).single().trackId }
        repository.mergeTracks(listOf(kept, other), kept)
        // Drift leaves the first account; once that sync's review is applied, its source track goes and the track stays in the second's list.
        writer.removeHeld(first, writer.write(first, emptyList(), listOf(road.copy(itemIds = emptyList()))).heldRemovals)
        assertEquals(emptyList(), db.trackDao.getSourceTracksForSource(first.id))
        assertEquals(listOf(kept), db.tagDao.getEntries(db.tagDao.find(second.id, "road")!!.id).map { it.trackId })
    }

    @Test
    fun aKeptTrackWithNoSourceOfItsOwnLeavesWithTheLastSourceOfATrackMergedIntoIt() = withLibrary { db, repository ->
        val writer = SourceLibraryWriter(db)
        val spotify = Source.Spotify(db.sourceInstanceDao.insert(SourceInstanceEntity(type = "Spotify")))
        writer.write(spotify, listOf(SourceLibraryWriter.Item("sp1", "Drift", listOf("Ann"))), emptyList())
        val kept = db.trackDao.insert(TrackEntity(title = "Drift", artists = "Ann"))
        repository.mergeTracks(listOf(db.trackDao.getSourceTracksForSource(spotify.id).single().trackId, kept), kept)
        writer.write(spotify, emptyList(), emptyList())
        assertNull(db.trackDao.getById(kept))
    }

    @Test
    fun tracksWhoseTitlesHoldNoLettersAreNotMergedAsExactDuplicates() = withLibrary { db, repository ->
        listOf("", "???").forEach { db.trackDao.insert(TrackEntity(title = it, artists = "Ann")) }
        assertEquals(0, DuplicateMerger(repository).mergeExact())
    }

    @Test
    fun theSimilarityScoreTellsVersionsArtistsAndLengthsApart() {
        fun score(a: Triple<String, String, Int?>, b: Triple<String, String, Int?>) = TrackSimilarityScorer.score(
            TrackFingerprints.fingerprintOf(a.first, listOf(a.second), a.third),
            TrackFingerprints.fingerprintOf(b.first, listOf(b.second), b.third),
        ).similarity()
        val original = Triple("Windowlicker", "Aphex Twin", 367)
        assertEquals(1.0, score(original, Triple("WINDOWLICKER", "aphex twin", 368)))
        // Another version, another artist, another length each count against it.
        assertTrue(score(original, Triple("Windowlicker (Remix)", "Aphex Twin", 367)) < 0.9)
        assertTrue(score(original, Triple("Windowlicker", "Someone Else", 367)) < 0.9)
        assertTrue(score(original, Triple("Windowlicker", "Aphex Twin", 200)) < 0.9)
        // A track without a length is judged by title and artists alone.
        assertEquals(1.0, score(original, Triple("Windowlicker", "Aphex Twin", null)))
        assertEquals(0.0, score(original, Triple("", "Aphex Twin", 367)))
        // List names: case and punctuation aside, the same; shared tracks by the smaller list.
        assertEquals(100, SimilarityScorer.nameScore("Late Night", "late night!"))
        assertEquals(50, SimilarityScorer.sharedScore(setOf(1, 2), setOf(2, 3, 4)))
    }
}
