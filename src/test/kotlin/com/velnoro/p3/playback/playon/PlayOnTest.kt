package com.velnoro.p3.playback.playon

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.runComposeUiTest
import com.velnoro.app.App
import com.velnoro.app.PlayerViewModel
import com.velnoro.app.ui.screens.sources.DroppedFileImportEntry
import com.velnoro.app.ui.screens.sources.FilesSourceViewModel
import com.velnoro.app.ui.shell.player.DesktopRemoteMiniPlayer
import com.velnoro.app.ui.shell.onboarding.skipOnboarding
import com.velnoro.p3.api.playon.PlayOnControl
import com.velnoro.p3.api.playon.PlayOnStatus
import com.velnoro.p3.api.playon.PlayOnTrack
import com.velnoro.p3.api.playon.PlayOnTrackSource
import com.velnoro.p3.api.playon.PlayOnTransfer
import com.velnoro.p3.api.sync.CloudLibraryApi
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
import com.velnoro.p3.ui.designsystem.TangleTheme
import com.velnoro.p3.platform.auth.AuthSession
import com.velnoro.p3.platform.auth.SignInStandIn
import com.velnoro.p3.platform.playon.NetworkClient
import com.velnoro.p3.platform.playon.PlayOnIncoming
import com.velnoro.p3.platform.sync.SyncState
import com.velnoro.server.AppServerStub
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.test.Test
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.Koin
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module

@OptIn(ExperimentalTestApi::class)
class PlayOnTest {
    /**
     * App over a library of two WAV files, signed in, beside [other]: a second device of the same account on the
     * same replacement server, whose messages land in [received].
     */
    private fun withTwoDevices(block: ComposeUiTest.(koin: Koin, other: NetworkClient, received: List<PlayOnIncoming>) -> Unit) {
        val server = AppServerStub.start()
        val dataFolder = Files.createTempDirectory("playon").toFile()
        val music = File(dataFolder, "music").apply { mkdirs() }
        val format = AudioFormat(8000f, 16, 1, true, false)
        listOf("Alpha", "Bravo").forEach {
            AudioSystem.write(AudioInputStream(ByteArrayInputStream(ByteArray(960_000)), format, 480_000L), AudioFileFormat.Type.WAVE, File(music, "$it.wav"))
        }
        System.setProperty(CloudLibraryApi.SERVER_URL_PROPERTY, server.url)
        System.setProperty(DatabaseLocation.DATA_DIR_PROPERTY, dataFolder.path)
        val koin = initKoin(
            coreModule, module { single(named("appVersion")) { "test" } }, databaseModule, dataModule,
            domainModule, playbackModule, syncModule, platformModule, networkModule, integrationsModule,
            analyticsModule, updateModule, uiModule,
        ).koin.also { it.skipOnboarding() }
        val otherScope = CoroutineScope(Dispatchers.IO)
        val other = NetworkClient(SignInStandIn().apply { saveSession("u", "a@example.org", "token", "refresh") }, otherScope)
        val received = CopyOnWriteArrayList<PlayOnIncoming>()
        try {
            koin.get<AuthSession>().saveSession("u", "a@example.org", "token", "refresh")
            other.connect()
            otherScope.launch { other.incoming().collect { received += it } }
            runBlocking {
                koin.get<FilesSourceViewModel>().syncSelectedFolders(listOf(DroppedFileImportEntry(music.canonicalPath, "music")))
                withTimeout(30_000) {
                    val source = koin.get<SourceRepository>().observeAll().first { it.isNotEmpty() }.single().source
                    koin.get<BackgroundSyncService>().syncStates.first { it[source] is SyncState.CompletedState }
                }
            }
            runComposeUiTest {
                setContent { App(null, {}, {}) }
                waitUntil(timeoutMillis = 10_000) { other.connectionState.value && koin.get<PlayOnController>().isAvailable.value }
                block(koin, other, received)
            }
        } finally {
            otherScope.cancel()
            runBlocking { koin.get<CoroutineScope>(named("AppScope")).coroutineContext.job.cancelAndJoin() }
            koin.get<LibraryDatabase>().close()
            stopKoin()
            System.clearProperty(CloudLibraryApi.SERVER_URL_PROPERTY)
            System.clearProperty(DatabaseLocation.DATA_DIR_PROPERTY)
            server.close()
            dataFolder.deleteRecursively()
        }
    }

    @Test
    fun playbackMovesToAnotherDeviceOfTheAccountAndIsControlledFromTheRemoteCard() = withTwoDevices { koin, other, received ->
        val alpha = koin.get<LibraryDatabase>().trackDao.getLibraryTracks().single { it.title == "Alpha" }.id
        val player = koin.get<PlayerViewModel>()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("library-row-$alpha").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("library-cell-$alpha-title").performMouseInput { doubleClick() }
        waitUntil(timeoutMillis = 10_000) { player.playbackController.playbackState.value.isPlaying }

        // The bar's play-on button lists this computer and the other device; choosing it moves the queue there.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("desktop-queue-play-on").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("desktop-queue-play-on").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("desktop-play-on-app-1").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("desktop-play-on-app-1").performClick()
        waitUntil(timeoutMillis = 10_000) { received.any { it.body is PlayOnTransfer } }
        val transfer = received.first { it.body is PlayOnTransfer }.body as PlayOnTransfer
        check(transfer.tracks.map { it.title } == listOf("Alpha", "Bravo")) { transfer }
        check(transfer.tracks[0].sources.single().idAtSource == "Alpha.wav")
        waitUntil(timeoutMillis = 10_000) { player.playbackState.value == PlayerViewModel.PlaybackState.IdleState }

        // The other device reports what it plays; this window's remote card shows it and pauses it there.
        other.sendControl(koin.get<NetworkClient>().deviceId, PlayOnStatus("Alpha", "Band", playing = true, upNext = 1))
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Band").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("desktop-play-on-remote").assertIsDisplayed()
        onNodeWithContentDescription("Pause").performClick()
        waitUntil(timeoutMillis = 10_000) { received.any { it.body == PlayOnControl("pause") } }
    }

    @Test
    fun pausingHereFollowsTheOtherPlayingDeviceWithoutPausingIt() = withTwoDevices { koin, other, received ->
        val alpha = koin.get<LibraryDatabase>().trackDao.getLibraryTracks().single { it.title == "Alpha" }.id
        val player = koin.get<PlayerViewModel>()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("library-row-$alpha").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("library-cell-$alpha-title").performMouseInput { doubleClick() }
        waitUntil(timeoutMillis = 10_000) { player.playbackController.playbackState.value.isPlaying }
        // The other device plays too; while this one plays, it is only remembered.
        other.sendControl(koin.get<NetworkClient>().deviceId, PlayOnStatus("Bravo", "Band", playing = true))
        val arrived = System.currentTimeMillis() + 2_000
        waitUntil(timeoutMillis = 10_000) { System.currentTimeMillis() > arrived }

        // Paused here, this window follows the other device and leaves it playing.
        player.togglePlayPause()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Band").fetchSemanticsNodes().isNotEmpty() }
        val until = System.currentTimeMillis() + 2_000
        waitUntil(timeoutMillis = 10_000) { System.currentTimeMillis() > until }
        check(received.none { it.body == PlayOnControl("pause") }) { received }
        onNodeWithTag("desktop-play-on-remote").assertIsDisplayed()
    }

    @Test
    fun playbackHandedToThisDevicePlaysHereReportsItsStatusAndPausesOnRequest() = withTwoDevices { koin, other, received ->
        val here = koin.get<NetworkClient>().deviceId
        val player = koin.get<PlayerViewModel>()
        // The other device played (this one follows it) and stopped; then it hands playback back to this device,
        // whose statuses go to all the account's devices, at the position it had reached.
        other.sendControl(null, PlayOnStatus("Bravo", playing = true))
        other.sendControl(null, PlayOnStatus())
        val track = PlayOnTrack("Alpha", "", listOf(PlayOnTrackSource("LocalFolder", "Alpha.wav")))
        other.sendControl(here, PlayOnTransfer("Library", listOf(track), 0, 30_000L, here))
        waitUntil(timeoutMillis = 10_000) { received.any { (it.body as? PlayOnStatus)?.playing == true } }
        // It plays on from where the other device was (a minute's track, sought to its middle).
        waitUntil(timeoutMillis = 10_000) { player.playbackController.playbackState.value.positionMs >= 30_000 }
        // Paused on request, it stays paused here: it neither reports that it stopped nor follows the device that stopped.
        other.sendControl(here, PlayOnControl("pause"))
        waitUntil(timeoutMillis = 10_000) { received.any { (it.body as? PlayOnStatus)?.let { s -> s.title == "Alpha" && !s.playing } == true } }
        val until = System.currentTimeMillis() + 3_000
        waitUntil(timeoutMillis = 10_000) { System.currentTimeMillis() > until }
        check(player.playbackState.value is PlayerViewModel.PlaybackState.PlayingFile) { player.playbackState.value }
        check(received.none { it.body == PlayOnStatus() }) { received }
    }

    @Test
    fun theRemoteCardNamesTheDeviceThatPlays() = runComposeUiTest {
        setContent { TangleTheme { DesktopRemoteMiniPlayer(RemotePlayback("phone", "Kitchen phone", "Alpha", "Band", true), {}, {}, {}, {}) } }
        onNodeWithText("Kitchen phone").assertIsDisplayed()
    }
}
