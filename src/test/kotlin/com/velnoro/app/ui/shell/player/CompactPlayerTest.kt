package com.velnoro.app.ui.shell.player

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleTheme
import com.velnoro.app.PlayerViewModel
import com.velnoro.app.ui.screens.sources.DroppedFileImportEntry
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import com.velnoro.app.ui.screens.sources.FilesSourceViewModel
import com.velnoro.app.ui.shell.onboarding.skipOnboarding
import com.velnoro.mobile.ui.shell.host.MobileShellExample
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
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.player.ui.shell.compact.CompactAddToIds
import com.velnoro.p3.playback.queue.PlaybackQueueController
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.platform.sync.SyncState
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.test.Test
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module

@OptIn(ExperimentalTestApi::class)
class CompactPlayerTest {
    /** A queue played in the phone shell brings the mini player, which opens the full player, its Add to and its queue. */
    @Test
    fun theMiniPlayerOpensTheFullPlayerAndItsQueue() {
        val dataFolder = Files.createTempDirectory("compact-player").toFile()
        val music = File(dataFolder, "music").apply { mkdirs() }
        val format = AudioFormat(8000f, 16, 1, true, false)
        listOf("Alpha", "Bravo").forEach {
            AudioSystem.write(AudioInputStream(ByteArrayInputStream(ByteArray(160_000)), format, 80_000L), AudioFileFormat.Type.WAVE, File(music, "$it.wav"))
        }
        System.setProperty(DatabaseLocation.DATA_DIR_PROPERTY, dataFolder.path)
        val koin = initKoin(
            coreModule, module { single(named("appVersion")) { "test" } }, databaseModule, dataModule,
            domainModule, playbackModule, syncModule, platformModule, networkModule, integrationsModule,
            analyticsModule, updateModule, uiModule,
        ).koin.also { it.skipOnboarding() }
        try {
            runBlocking {
                koin.get<FilesSourceViewModel>().syncSelectedFolders(listOf(DroppedFileImportEntry(music.canonicalPath, "music")))
                withTimeout(30_000) {
                    val source = koin.get<SourceRepository>().observeAll().first { it.isNotEmpty() }.single().source
                    koin.get<BackgroundSyncService>().syncStates.first { it[source] is SyncState.CompletedState }
                }
            }
            val tracks = koin.get<LibraryDatabase>().trackDao.getLibraryTracks().sortedBy { it.title }.map { it.id }
            val player = koin.get<PlayerViewModel>()
            val queue = koin.get<PlaybackQueueController>()
            runComposeUiTest {
                setContent { MobileShellExample() }
                runBlocking { queue.play(koin.get<TrackListViewModel>().loadTrackById(tracks[0])!!, 0, "music") { tracks } }
                // The mini bar shows the playing track; its play/pause pauses it.
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("compact-mini-player:play-pause").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithTag("compact-mini-player").assertIsDisplayed()
                onNodeWithTag("compact-mini-player:play-pause").performClick()
                waitUntil(timeoutMillis = 10_000) { !player.playbackController.playbackState.value.isPlaying }
                // A tap opens the full player; its queue lists what plays next, and a row plays it.
                onNodeWithTag("compact-mini-player").performClick()
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("ui-shell:shell:full-player").fetchSemanticsNodes().isNotEmpty() }
                // Its Add to puts the playing track in a list made from the sheet: New list opens the create-list dialog
                // named as searched (a blank search made a list without a name); a tap on the list's row takes it out.
                val lists = { runBlocking { koin.get<TagRepository>().getTrackById(tracks[0])!!.tags.filter { it.name == "Road trip" } } }
                onNodeWithTag("compact-full-player-add-to").performClick()
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("compact-add-to-search").fetchSemanticsNodes().isNotEmpty() }
                onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("compact-add-to-search"))).performTextInput("Road trip")
                onNodeWithTag("compact-add-to-create").performClick()
                val source = SemanticsMatcher("a source") { it.config.getOrNull(SemanticsProperties.TestTag).orEmpty().startsWith("create-list-source:") }
                waitUntil(timeoutMillis = 10_000) { onAllNodes(source).fetchSemanticsNodes().isNotEmpty() }
                onAllNodes(source)[0].performClick()
                onNodeWithText("Create playlist").performClick()
                waitUntil(timeoutMillis = 10_000) { lists().isNotEmpty() }
                onNodeWithTag("compact-full-player-add-to").performClick()
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag(CompactAddToIds.keyForItem(lists().single().associationKey)).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithTag(CompactAddToIds.keyForItem(lists().single().associationKey)).performClick()
                waitUntil(timeoutMillis = 10_000) { lists().isEmpty() }
                onNodeWithTag("ui-shell:compact-sheet-scrim").performSemanticsAction(SemanticsActions.OnClick)
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("compact-add-to-sheet").fetchSemanticsNodes().isEmpty() }
                onNodeWithTag("ui-shell:shell:mobile-player:queue").performClick()
                onNodeWithTag("ui-shell:shell:mobile-queue").assertIsDisplayed()
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Bravo").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithTag(MobileQueueKeys.queueItemKey(1), useUnmergedTree = true).performClick()
                waitUntil(timeoutMillis = 10_000) { queue.queue.value?.currentIndex == 1 }
            }
        } finally {
            runBlocking { koin.get<CoroutineScope>(named("AppScope")).coroutineContext.job.cancelAndJoin() }
            koin.get<LibraryDatabase>().close()
            stopKoin()
            System.clearProperty(DatabaseLocation.DATA_DIR_PROPERTY)
            dataFolder.deleteRecursively()
        }
    }

    @Test
    fun theFooterSitsBelowThePlayer() = runComposeUiTest {
        setContent {
            TangleTheme {
                MobilePlayerScreen(MobilePlayerUiState(title = "Alpha", artist = "Band"), {}, {}, {},
                    footer = { Box(Modifier.fillMaxWidth().height(40.dp).testTag("player-footer")) })
            }
        }
        val screen = onNodeWithTag("ui-shell:shell:mobile-player").getBoundsInRoot()
        check(onNodeWithTag("player-footer").getBoundsInRoot().bottom == screen.bottom)
    }
}
