package com.velnoro.p3.playback.queue

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import com.velnoro.app.PlayerViewModel
import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.data.room.DatabaseLocation
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.di.analyticsModule
import com.velnoro.p3.di.coreModule
import com.velnoro.p3.di.dataModule
import com.velnoro.p3.di.databaseModule
import com.velnoro.p3.di.domainModule
import com.velnoro.p3.di.initKoin
import com.velnoro.p3.di.integrationsModule
import com.velnoro.p3.di.networkModule
import com.velnoro.p3.di.platformModule
import com.velnoro.p3.di.playbackModule
import com.velnoro.p3.di.syncModule
import com.velnoro.p3.di.uiModule
import com.velnoro.p3.di.updateModule
import com.velnoro.p3.domain.analysis.AnalysisRepository
import com.velnoro.p3.domain.core.Artist
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.core.TrackInfo
import com.velnoro.p3.domain.core.TrackSource
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.core.Koin
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module

class PlaybackQueueControllerTest {
    private val dataFolder = Files.createTempDirectory("queue").toFile()
    private val music = File(dataFolder, "music").apply { mkdirs() }
    private lateinit var koin: Koin

    @OptIn(ExperimentalCoroutinesApi::class)
    @BeforeTest
    fun start() {
        // A Compose UI test run before this one can leave Dispatchers.Main on its test dispatcher;
        // the queue runs on the real one, as in the program.
        Dispatchers.resetMain()
        System.setProperty(DatabaseLocation.DATA_DIR_PROPERTY, dataFolder.path)
        koin = initKoin(
            coreModule, module { single(named("appVersion")) { "test" } }, databaseModule, dataModule,
            domainModule, playbackModule, syncModule, platformModule, networkModule, integrationsModule,
            analyticsModule, updateModule, uiModule,
            // Nothing in the modules provides these yet (graph's analysis, the analytics' tracker).
            module {
                single<AnalysisRepository> { object : AnalysisRepository { override fun analyze(trackId: Long) {} } }
                single<AnalyticsTracker> {
                    object : AnalyticsTracker {
                        override val isBusy = MutableStateFlow(false)
                        override fun track(name: String, props: Map<String, Any?>) {}
                        override fun trackScreen(screen: String) {}
                    }
                }
            },
        ).koin
    }

    @AfterTest
    fun stop() {
        // Each play also syncs its track with the library in the background: let the last one end
        // before the database closes.
        Thread.sleep(500)
        runBlocking { koin.get<CoroutineScope>(named("AppScope")).coroutineContext.job.cancelAndJoin() }
        koin.getOrNull<LibraryDatabase>()?.close()
        stopKoin()
        System.clearProperty(DatabaseLocation.DATA_DIR_PROPERTY)
        dataFolder.deleteRecursively()
    }

    private fun track(id: Long, seconds: Double): Track2 {
        val format = AudioFormat(8000f, 16, 1, true, false)
        val frames = (8000 * seconds).toLong()
        val name = "track$id.wav"
        AudioSystem.write(
            AudioInputStream(ByteArrayInputStream(ByteArray((frames * 2).toInt())), format, frames),
            AudioFileFormat.Type.WAVE,
            File(music, name),
        )
        return Track2(id, listOf(TrackSource(Source.File.LocalFolder(1, "Music", music.path), name)), TrackInfo("Track $id", listOf(Artist("Band"))))
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) error("Timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    private fun PlayerViewModel.playingId(): Long? =
        (playbackState.value as? PlayerViewModel.PlaybackState.PlayingFile)?.track?.id

    @Test
    fun `the queue plays its tracks in turn, goes back and forth, and ends after the last`() {
        val tracks = listOf(track(1, 10.0), track(2, 10.0), track(3, 0.4)).associateBy { it.id }
        val loader = object : TrackLoader {
            override suspend fun loadTracks(trackIds: List<Long>) = trackIds.mapNotNull(tracks::get).associateBy { it.id }
        }
        val player = koin.get<PlayerViewModel>()
        val queue = koin.get<PlaybackQueueController>()

        queue.startQueue(tracks.getValue(1), 0, "Captured", "capture:all", loader) { listOf(1L, 2L, 3L) }
        waitFor("the first track") { player.playingId() == 1L && queue.queue.value?.size == 3 }
        assertEquals("Captured", queue.queue.value?.title)
        assertFalse(queue.queue.value!!.hasPrevious)

        queue.next()
        waitFor("the second track") { player.playingId() == 2L && player.playbackController.playbackState.value.isPlaying }
        queue.previous()
        waitFor("the first track again") { player.playingId() == 1L }
        assertEquals(0, queue.queue.value?.currentIndex)

        // The short last track plays to its end, and the queue ends with it.
        queue.playAt(2)
        waitFor("the last track") { player.playingId() == 3L }
        waitFor("the end of the queue") { !queue.isActive.value }
        assertNull(queue.queue.value)
    }
}
