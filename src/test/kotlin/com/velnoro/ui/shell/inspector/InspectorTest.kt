package com.velnoro.ui.shell.inspector

import com.velnoro.app.ui.screens.tracks.TrackScope
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onAllNodesWithContentDescription
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.math.PI
import kotlin.math.sin

import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.runComposeUiTest
import com.velnoro.app.App
import com.velnoro.app.ui.screens.sources.DroppedFileImportEntry
import com.velnoro.app.ui.screens.sources.FilesSourceViewModel
import com.velnoro.app.ui.shell.onboarding.skipOnboarding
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
import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.platform.sync.SyncState
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.test.AfterTest
import kotlin.test.Test
import com.velnoro.p3.domain.sound.SoundSimilarityAnalyzer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module

@OptIn(ExperimentalTestApi::class)
class InspectorTest {
    private val dataFolder = Files.createTempDirectory("inspector").toFile()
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
        koin.get<CoroutineScope>(named("AppScope")).cancel()
        stopKoin()
        System.clearProperty(DatabaseLocation.DATA_DIR_PROPERTY)
        dataFolder.deleteRecursively()
    }

    /** A folder of tagged tracks (title, artist, a tone's pitch; 0 for silence), synced into the library. */
    private fun syncFolder(vararg tracks: Triple<String, String, Double>) = run {
        val music = File(dataFolder, "music").apply { mkdirs() }
        tracks.forEach { (title, artist, hz) ->
            val pcm = ByteArray(32_000)
            for (i in 0 until 16_000) {
                val v = (8000 * sin(2 * PI * hz * i / 8000)).toInt()
                pcm[2 * i] = v.toByte()
                pcm[2 * i + 1] = (v shr 8).toByte()
            }
            val file = File(music, "$title.wav")
            AudioSystem.write(AudioInputStream(ByteArrayInputStream(pcm), AudioFormat(8000f, 16, 1, true, false), 16_000L), AudioFileFormat.Type.WAVE, file)
            AudioFileIO.read(file).apply { tagOrCreateAndSetDefault.apply { setField(FieldKey.TITLE, title); setField(FieldKey.ARTIST, artist) } }.commit()
        }
        runBlocking {
            koin.get<FilesSourceViewModel>().syncSelectedFolders(listOf(DroppedFileImportEntry(music.canonicalPath, "music")))
            val source = koin.get<SourceRepository>().observeAll().first { it.isNotEmpty() }.single().source
            withTimeout(30_000) { koin.get<BackgroundSyncService>().syncStates.first { it[source] is SyncState.CompletedState } }
        }
        koin.get<LibraryDatabase>().trackDao.getLibraryTracks()
    }

    @Test
    fun theSelectedTrackShowsInTheInspectorAndItsArtistSearchesTheLibrary() = runComposeUiTest {
        // A folder source holding one tagged track, synced into the library.
        val id = syncFolder(Triple("Alpha", "Band", 0.0)).single().id
        setContent { App(null, {}, {}) }

        // Nothing selected, no inspector; a clicked row shows its track there.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("library-row-$id").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("ui-shell:inspector").assertDoesNotExist()
        onNodeWithTag("library-cell-$id-title").performMouseInput { click() }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("inspector-identity-title").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("inspector-identity-title").assertTextEquals("Alpha")

        // The artist under the title searches the library for it.
        onAllNodesWithContentDescription("Search for Band")[0].performClick()
        onNodeWithTag("context-bar:search").assertExists()
        assertEquals("Band", koin.get<TrackListViewModel>().searchQuery.value)

        // The files' source picked with nothing selected: its inspector, its folder among its locations.
        koin.get<TrackListViewModel>().apply { selectTrackIds(emptySet()); selectScope(TrackScope.SourceScope("Files"), "source:files") }
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("inspector-identity-title") and hasText("Files")).fetchSemanticsNodes().isNotEmpty() }
        onNode(hasText("music") and hasAnyAncestor(hasTestTag("ui-shell:inspector"))).assertExists()
    }

    @Test
    fun theSelectedTracksSimilarTracksAreTheNearestInSoundAndOpenOnAClick() = runComposeUiTest {
        // Two low tones by one band and a high one by another.
        val ids = syncFolder(Triple("Low", "Band", 220.0), Triple("Lower", "Band", 200.0), Triple("High", "Other", 2400.0))
            .associate { it.title to it.id }
        setContent { App(null, {}, {}) }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("library-row-${ids["Low"]}").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("library-row-${ids["Low"]}").performMouseInput { click() }
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithTag("inspector-similar-track-${ids["High"]}").fetchSemanticsNodes().isNotEmpty() }
        // The other low tone comes first; the high one, sharing no list or artist, is marked unexpected.
        val top = { name: String -> onNodeWithTag("inspector-similar-track-${ids[name]}").fetchSemanticsNode().positionInRoot.y }
        assertTrue(top("Lower") < top("High"))
        onNodeWithTag("inspector-similar-track-unexpected-${ids["High"]}", useUnmergedTree = true).assertExists()
        onNodeWithTag("inspector-similar-track-unexpected-${ids["Lower"]}", useUnmergedTree = true).assertDoesNotExist()
        // A similar track's row selects it.
        onNodeWithTag("inspector-similar-track-${ids["Lower"]}").performScrollTo().performClick()
        waitUntil(timeoutMillis = 10_000) { koin.get<TrackListViewModel>().getSelectedTrackIds().value == setOf(ids["Lower"]) }
    }

    @Test
    fun theDeveloperOptionsSampleRunNamesTheTrackThatSoundsLikeIt() {
        syncFolder(Triple("Low", "Band", 220.0), Triple("Lower", "Band", 200.0))
        val analyzer = koin.get<SoundSimilarityAnalyzer>()
        analyzer.analyzeSample()
        val note = runBlocking { withTimeout(30_000) { analyzer.resultFlow().first { !it.isRunning && it.bottomNote != null } } }.bottomNote!!
        assertTrue(note == "Like Low: Lower" || note == "Like Lower: Low", note)
    }
}
