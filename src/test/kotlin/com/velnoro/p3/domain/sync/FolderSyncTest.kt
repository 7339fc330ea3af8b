package com.velnoro.p3.domain.sync

import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.sources.SourceRepositoryImpl
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.sync.folder.FolderSyncService
import com.velnoro.p3.platform.sync.SyncState
import com.velnoro.p3.platform.sync.SyncStateHelper
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey

class FolderSyncTest {
    private val folder = Files.createTempDirectory("folder-sync").toFile()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val database = LibraryDatabase(File(folder, "library.db"))
    private val sources = SourceRepositoryImpl(database, scope)

    private fun engine(services: List<SyncService> = listOf(FolderSyncService(database))) =
        BackgroundSyncServiceImpl(sources, database, SyncServices(services), scope)

    @AfterTest
    fun close() {
        scope.cancel()
        database.close()
        folder.deleteRecursively()
    }

    /** A one-second silent WAV file, tagged through jaudiotagger. */
    private fun audioFile(file: File, title: String, artist: String, genre: String) {
        val samples = ByteArray(16_000)
        val out = ByteArrayOutputStream()
        fun int(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte()))
        fun short(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte()))
        out.write("RIFF".toByteArray()); int(36 + samples.size); out.write("WAVE".toByteArray())
        out.write("fmt ".toByteArray()); int(16); short(1); short(1); int(8000); int(16000); short(2); short(16)
        out.write("data".toByteArray()); int(samples.size); out.write(samples)
        file.parentFile.mkdirs()
        file.writeBytes(out.toByteArray())
        val audio = AudioFileIO.read(file)
        audio.tagOrCreateAndSetDefault.apply {
            setField(FieldKey.TITLE, title)
            setField(FieldKey.ARTIST, artist)
            setField(FieldKey.GENRE, genre)
            setField(FieldKey.ALBUM, "Tapes")
        }
        audio.commit()
    }

    private suspend fun BackgroundSyncService.ended(source: Source): SyncState = withTimeout(30_000) {
        syncStates.first { states ->
            val state = states.entries.firstOrNull { it.key.id == source.id }?.value
            state != null && state !is SyncState.QueuedState && state !is SyncState.Completed
        }.entries.first { it.key.id == source.id }.value
    }

    @Test
    fun aFolderSyncsIntoTheLibraryAndADeletedFileLosesItsTrack() = runBlocking {
        val music = File(folder, "music")
        audioFile(File(music, "a.wav"), "Alpha", "Ann", "House")
        audioFile(File(music, "disc/b.wav"), "Beta", "Bob", "Techno")
        audioFile(File(music, "c.wav"), "Gamma", "Ann", "House")
        val source = sources.createLocalFolder("Music", music.path).getOrNull()!!
        val service = engine()

        service.startSync(source)
        assertIs<SyncState.CompletedState>(service.ended(source))
        val tracks = database.trackDao.getLibraryTracks().sortedBy { it.title }
        assertEquals(listOf("Alpha" to "Ann", "Beta" to "Bob", "Gamma" to "Ann"), tracks.map { it.title to it.artists })
        assertEquals(listOf("Ann", "Bob"), database.artistDao.getAllArtists().first().map { it.name })
        assertEquals(listOf("Tapes"), database.albumDao.getAllAlbums().first().map { it.name })
        assertEquals(setOf("House", "Techno"), database.genreDao.observeTopGenres(10).first().map { it.name }.toSet())
        assertNotNull(sources.get(source.id)?.lastSuccessfulSyncAt)

        File(music, "disc/b.wav").delete()
        service.startSync(source)
        assertIs<SyncState.CompletedState>(service.ended(source))
        assertEquals(listOf("Alpha", "Gamma"), database.trackDao.getLibraryTracks().map { it.title }.sorted())
    }

    @Test
    fun aFolderThatIsGoneEndsFailed() = runBlocking {
        val source = sources.createLocalFolder("Gone", File(folder, "missing").path).getOrNull()!!
        val service = engine()

        service.startSync(source)
        val state = service.ended(source)
        assertIs<SyncState.PausedState.ConfirmationState>(state)
        assertTrue(state.message!!.contains("missing"))
        assertTrue(database.trackDao.getLibraryTracks().isEmpty())
    }

    @Test
    fun aRunningSyncIsNotStartedTwiceAndStopsWhenAsked() = runBlocking {
        val started = CompletableDeferred<Unit>()
        val slow = object : SyncService {
            override fun handles(source: Source) = true
            override suspend fun sync(source: Source, progress: SyncProgress): SyncResult {
                progress.report("Reading", 1, 10)
                started.complete(Unit)
                awaitCancellation()
            }
        }
        val source = sources.createLocalFolder("Slow", folder.path).getOrNull()!!
        val service = engine(listOf(slow))
        val again = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(30_000) { service.syncEvents.first() } }

        service.startSync(source)
        started.await()
        assertEquals(1, (service.syncStates.value.values.single() as SyncState.Completed).done)
        service.startSync(source)
        assertEquals(source.id, again.await().id)

        service.stopSync(source)
        val state = service.ended(source)
        assertTrue(SyncStateHelper.isInterrupted(state))
    }
}
