package com.velnoro.p3.ui.app

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertHeightIsEqualTo
import androidx.compose.ui.test.assertWidthIsEqualTo
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.withKeyDown
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.velnoro.app.App
import com.velnoro.app.PlayerViewModel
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
import com.velnoro.p3.platform.spotify.api.SpotifyAuth
import com.velnoro.server.AppServerStub
import com.velnoro.server.ServiceTrack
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module

@OptIn(ExperimentalTestApi::class)
class DesktopPlayerTest {
    private val dataFolder = Files.createTempDirectory("player").toFile()
    private val music = File(dataFolder, "music").apply { mkdirs() }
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

    /** A ten-second silent WAV file, tagged through jaudiotagger. */
    private fun audioFile(title: String) {
        val file = File(music, "$title.wav")
        val format = AudioFormat(8000f, 16, 1, true, false)
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(ByteArray(160_000)), format, 80_000L), AudioFileFormat.Type.WAVE, file)
        val audio = AudioFileIO.read(file)
        audio.tagOrCreateAndSetDefault.apply {
            setField(FieldKey.TITLE, title)
            setField(FieldKey.ARTIST, "Band")
        }
        audio.commit()
    }

    @Test
    fun aTrackPlayedFromTheLibraryShowsTheDesktopPlayerWhosePlayPauseTogglesThePlayer() = runComposeUiTest {
        listOf("Alpha", "Bravo").forEach(::audioFile)
        runBlocking {
            koin.get<FilesSourceViewModel>().syncSelectedFolders(listOf(DroppedFileImportEntry(music.canonicalPath, "music")))
            withTimeout(30_000) {
                val source = koin.get<SourceRepository>().observeAll().first { it.isNotEmpty() }.single().source
                koin.get<BackgroundSyncService>().syncStates.first { it[source] is SyncState.CompletedState }
            }
        }
        val alpha = koin.get<LibraryDatabase>().trackDao.getLibraryTracks().single { it.title == "Alpha" }.id
        val player = koin.get<PlayerViewModel>()
        // As the window hosts it: in a column, under the window's title bar.
        setContent { Column(Modifier.fillMaxSize()) { App(null, {}, {}) } }

        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("library-row-$alpha").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("library-cell-$alpha-title").performMouseInput { doubleClick() }

        // The queue of the library's tracks plays: its bar heads the card with the track's title and artist.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("desktop-player-bar").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("desktop-player-bar").assertIsDisplayed()
        onNodeWithText("From Library").assertExists()
        onNodeWithTag("desktop-player-next").assertExists()
        val card = hasAnyAncestor(hasTestTag("player:file-overlay"))
        onNode(hasText("Alpha") and card).assertExists()
        onNode(hasText("Band") and card).assertExists()
        waitUntil(timeoutMillis = 10_000) { player.playbackController.playbackState.value.isPlaying }

        onNodeWithContentDescription("Pause").performClick()
        waitUntil(timeoutMillis = 10_000) { !player.playbackController.playbackState.value.isPlaying }
        onNodeWithContentDescription("Play").performClick()
        waitUntil(timeoutMillis = 10_000) { player.playbackController.playbackState.value.isPlaying }
    }

    @Test
    fun aSpotifyPreviewPlaysInItsFrameAtTheWebPlayersSizeItsCloseEndsItAndEscStillClosesTheSearch() = runComposeUiTest {
        val server = AppServerStub.start()
        System.setProperty("spotify.api.url", "${server.url}/spotify")
        server.serviceAccounts.add("spotify", "s", "Ann")
        server.serviceAccounts.addTrack("spotify", ServiceTrack("4uLU6hMCjMI75M1A2tKUQC", "Windowlicker", "Aphex Twin", durationSeconds = 366))
        try {
            koin.get<SpotifyAuth>().signIn("s")
            val player = koin.get<PlayerViewModel>()
            setContent { Column(Modifier.fillMaxSize()) { App(null, {}, {}) } }
            // Search everywhere's preview of a Spotify result: the row's artwork shows its play button under the pointer.
            onNodeWithTag("ui-shell:shell").performKeyInput { withKeyDown(Key.CtrlLeft) { withKeyDown(Key.ShiftLeft) { pressKey(Key.F) } } }
            onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("search-everywhere"))).performTextInput("windowlicker")
            mainClock.advanceTimeBy(500)
            waitUntil(timeoutMillis = 30_000) { onAllNodesWithTag("search-everywhere-result-row", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithTag("search-everywhere-result-row", useUnmergedTree = true).performMouseInput { moveTo(Offset(30f, 30f)) }
            onNodeWithContentDescription("Play Windowlicker", useUnmergedTree = true).performMouseInput { click() }

            // Its web player sits in the frame at Spotify's size (the bar over 320 by 152), not over the window.
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("player:external-overlay").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithTag("player:external-overlay").assertWidthIsEqualTo(320.dp).assertHeightIsEqualTo(180.dp)
            // Esc still closes the search (the play button took the focus out of it as it gave way), and the close ends the preview.
            onNodeWithTag("ui-shell:shell").performKeyInput { pressKey(Key.Escape) }
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("search-everywhere").fetchSemanticsNodes().isEmpty() }
            onNode(hasContentDescription("Close") and hasAnyAncestor(hasTestTag("player:external-overlay"))).performClick()
            waitUntil(timeoutMillis = 10_000) { player.playbackState.value == PlayerViewModel.PlaybackState.IdleState }
        } finally {
            System.clearProperty("spotify.api.url")
            server.close()
        }
    }
}
