package com.velnoro.app.ui.shell.library

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.runComposeUiTest
import com.velnoro.app.App
import com.velnoro.app.PlayerViewModel
import com.velnoro.app.ui.shell.onboarding.skipOnboarding
import com.velnoro.p3.domain.sound.GraphPlaybackFlows
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import com.velnoro.p3.data.room.DatabaseLocation
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.LibrarySchema
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.entities.TagEntryEntity
import com.velnoro.p3.data.room.entities.TrackEntity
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
import com.velnoro.p3.domain.filtering.FilterRepository
import com.velnoro.p3.di.updateModule
import com.velnoro.p3.domain.graph.flowfield.FlowFieldComputationState
import com.velnoro.p3.domain.graph.flowfield.FlowFieldController
import com.velnoro.p3.ui.designsystem.TangleTheme
import com.velnoro.planner.ui.screens.graph.GraphViewModel
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.math.PI
import kotlin.math.sin
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module

@OptIn(ExperimentalTestApi::class)
class LibraryGraphHostTest {
    private val dataFolder = Files.createTempDirectory("graph").toFile()
    private val koin = run {
        System.setProperty(DatabaseLocation.DATA_DIR_PROPERTY, dataFolder.path)
        initKoin(
            coreModule, module { single(named("appVersion")) { "test" } }, databaseModule, dataModule,
            domainModule, playbackModule, syncModule, platformModule, networkModule, integrationsModule,
            analyticsModule, updateModule, uiModule,
        ).koin.also { it.skipOnboarding() }
    }

    @AfterTest
    fun stop() {
        runBlocking { koin.get<CoroutineScope>(named("AppScope")).coroutineContext.job.cancelAndJoin() }
        koin.get<LibraryDatabase>().close()
        stopKoin()
        System.clearProperty(DatabaseLocation.DATA_DIR_PROPERTY)
        dataFolder.deleteRecursively()
    }

    @Test
    fun aClickOnAMapsTrackSelectsItAndASecondClickPlaysIt() = runComposeUiTest {
        // One track, in no list: the map fits it in the middle of the view.
        val format = AudioFormat(8000f, 16, 1, true, false)
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(ByteArray(16_000)), format, 8000L), AudioFileFormat.Type.WAVE, File(dataFolder, "one.wav"))
        val db = koin.get<LibraryDatabase>()
        val folder = db.sourceInstanceDao.insert(SourceInstanceEntity(type = "LocalFolder", location = dataFolder.path))
        val id = db.trackDao.insert(TrackEntity(title = "One"))
        db.trackDao.insertSourceTrack(SourceTrackEntity(trackId = id, sourceId = folder, idAtSource = "one.wav"))
        val tracks = koin.get<TrackListViewModel>()
        val player = koin.get<PlayerViewModel>()
        val controller = koin.get<FlowFieldController>()
        setContent { TangleTheme { LibraryGraphHost(tracks, player, onBack = {}) } }
        waitUntil(timeoutMillis = 10_000) {
            controller.statusState.value == FlowFieldComputationState.Ready && controller.artifactState.value?.orphans?.size == 1
        }
        waitForIdle()

        onNodeWithTag("library-graph").performMouseInput { click(center) }
        waitUntil(timeoutMillis = 10_000) { tracks.getSelectedTrackIds().value == setOf(id) }

        onNodeWithTag("library-graph").performMouseInput { click(center) }
        waitUntil(timeoutMillis = 10_000) { (player.playbackState.value as? PlayerViewModel.PlaybackState.PlayingFile)?.track?.id == id }
        // Playing re-reads the track from its file on the player's own scope, which cancelling AppScope doesn't reach:
        // the test ends once that is written, not while it still reads the database that stop() closes.
        waitUntil(timeoutMillis = 10_000) { db.trackDao.getById(id)?.title == "one" }
    }

    @Test
    fun theSidebarsSourceIsTheTracksThatStandOutOnTheMap() = runComposeUiTest {
        val db = koin.get<LibraryDatabase>()
        val ids = listOf("LocalFolder", "Spotify").map { type ->
            val source = db.sourceInstanceDao.insert(SourceInstanceEntity(type = type, location = dataFolder.path))
            db.trackDao.insert(TrackEntity(title = type, bpm = 128f)).also { db.trackDao.insertSourceTrack(SourceTrackEntity(trackId = it, sourceId = source, idAtSource = type)) }
        }
        val graph = koin.get<GraphViewModel>()
        setContent { TangleTheme { LibraryGraphHost(koin.get(), null, onBack = {}) } }
        waitUntil(timeoutMillis = 10_000) { graph.uiState.value.filteredTracks.map { it.id }.toSet() == ids.toSet() }

        koin.get<LibraryStateHolder>().selectScope("source:files")
        waitUntil(timeoutMillis = 10_000) { graph.uiState.value.filteredTracks.map { it.id } == ids.take(1) }

        // The map saved the example filters that the tracks fit: the tempo ones, not the key's.
        val filters = koin.get<FilterRepository>()
        waitUntil(timeoutMillis = 10_000) { runBlocking { filters.loadFilters() }.map { it.name }.containsAll(listOf("High energy", "Long and slow")) }
        assertFalse(runBlocking { filters.loadFilters() }.any { it.name == "Works with am" })
    }

    @Test
    fun aFoldersRowIsTheTracksOfItsListsOnTheMap() = runComposeUiTest {
        val db = koin.get<LibraryDatabase>()
        val spotify = db.sourceInstanceDao.insert(SourceInstanceEntity(type = "Spotify", location = dataFolder.path))
        val (inside, _) = listOf("Inside", "Outside").map { title ->
            db.trackDao.insert(TrackEntity(title = title, bpm = 128f)).also { db.trackDao.insertSourceTrack(SourceTrackEntity(trackId = it, sourceId = spotify, idAtSource = title)) }
        }
        db.insert("INSERT INTO library_folders (source_id, id_at_source, name, kind) VALUES (?, ?, ?, ?)", spotify, "club", "Club", "Playlist")
        val list = db.tagDao.insert(TagEntity(sourceId = spotify, idAtSource = "mix", name = "Mix", type = "Playlist", platformListKind = "playlist", parentFolderIdAtSource = "club"))
        db.tagDao.insertEntry(TagEntryEntity(tagId = list, trackId = inside))
        db.invalidate(LibrarySchema.LIBRARY_FOLDERS)
        val graph = koin.get<GraphViewModel>()
        setContent { TangleTheme { LibraryGraphHost(koin.get(), null, onBack = {}) } }

        koin.get<LibraryStateHolder>().selectScope("source-child:folder:Spotify:club")
        waitUntil(timeoutMillis = 10_000) { graph.uiState.value.filteredTracks.map { it.id } == listOf(inside) }
    }

    @Test
    fun theSoundMapShowsTheLibrarysTracksPlacedByHowTheySound() = runComposeUiTest {
        // Twenty tones in a folder, low to high: as many as the sound map waits for.
        val db = koin.get<LibraryDatabase>()
        val folder = db.sourceInstanceDao.insert(SourceInstanceEntity(type = "LocalFolder", location = dataFolder.path))
        val ids = (0 until 20).map { n ->
            val pcm = ByteArray(16_000)
            for (i in 0 until 8_000) {
                val v = (8000 * sin(2 * PI * (100 + 150 * n) * i / 8000)).toInt()
                pcm[2 * i] = v.toByte()
                pcm[2 * i + 1] = (v shr 8).toByte()
            }
            AudioSystem.write(AudioInputStream(ByteArrayInputStream(pcm), AudioFormat(8000f, 16, 1, true, false), 8000L), AudioFileFormat.Type.WAVE, File(dataFolder, "$n.wav"))
            db.trackDao.insert(TrackEntity(title = "Tone $n")).also { db.trackDao.insertSourceTrack(SourceTrackEntity(trackId = it, sourceId = folder, idAtSource = "$n.wav")) }
        }
        setContent { App(null, {}, {}) }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("library-visualization-graph").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("library-visualization-graph").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("library-graph-arrangement-bysound").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("library-graph-arrangement-bysound").performClick()
        waitUntil(timeoutMillis = 60_000) { onAllNodesWithText("20 tracks on the map").fetchSemanticsNodes().isNotEmpty() }
        // The lowest tone lies on the dark side of the map, the highest on the bright side.
        val x = koin.get<GraphPlaybackFlows>().artifactState.value!!.tracks.associate { it.id to it.x }
        assertTrue(x.getValue(ids.first().toString()) < x.getValue(ids.last().toString()))
    }
}
