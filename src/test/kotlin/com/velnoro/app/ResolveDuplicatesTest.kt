package com.velnoro.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.runComposeUiTest
import com.velnoro.app.ui.screens.sources.DroppedFileImportEntry
import com.velnoro.app.ui.screens.sources.FilesSourceViewModel
import com.velnoro.p3.data.room.DatabaseLocation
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
import com.velnoro.p3.domain.filtering.AndFilter
import com.velnoro.p3.domain.merge.SuggestionRepository
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.platform.sync.SyncState
import com.velnoro.p3.ui.testtags.TestTags
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.test.AfterTest
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.delay
import kotlin.test.Test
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
class ResolveDuplicatesTest {
    private val dataFolder = Files.createTempDirectory("duplicates").toFile()
    private val music = File(dataFolder, "music").apply { mkdirs() }
    private val koin = run {
        System.setProperty(DatabaseLocation.DATA_DIR_PROPERTY, dataFolder.path)
        initKoin(
            coreModule, module { single(named("appVersion")) { "test" } }, databaseModule, dataModule,
            domainModule, playbackModule, syncModule, platformModule, networkModule, integrationsModule,
            analyticsModule, updateModule, uiModule,
        ).koin
    }

    @AfterTest
    fun stop() {
        koin.get<CoroutineScope>(named("AppScope")).cancel()
        stopKoin()
        System.clearProperty(DatabaseLocation.DATA_DIR_PROPERTY)
        dataFolder.deleteRecursively()
    }

    private val repository get() = koin.get<TagRepository>()
    private suspend fun copies() = repository.getAllTracks(AndFilter(emptyList())).getOrNull().orEmpty().count { it.info.title == "Blue Monday" }

    /** Copies of one tagged track, [seconds] long each, in a folder added as a folder source and synced. */
    private fun syncCopies(vararg seconds: Int) {
        val format = AudioFormat(8000f, 16, 1, true, false)
        seconds.forEachIndexed { index, length ->
            val file = File(music, "Blue Monday ($index).wav")
            AudioSystem.write(AudioInputStream(ByteArrayInputStream(ByteArray(16_000 * length)), format, 8000L * length), AudioFileFormat.Type.WAVE, file)
            AudioFileIO.read(file).apply { tagOrCreateAndSetDefault.setField(FieldKey.TITLE, "Blue Monday"); tag.setField(FieldKey.ARTIST, "New Order") }.commit()
        }
        runBlocking {
            koin.get<FilesSourceViewModel>().syncSelectedFolders(listOf(DroppedFileImportEntry(music.canonicalPath, "music")))
            val source = koin.get<SourceRepository>().observeAll().first { it.isNotEmpty() }.single().source
            withTimeout(30_000) { koin.get<BackgroundSyncService>().syncStates.first { it[source] is SyncState.CompletedState } }
        }
    }

    @Test
    fun exactCopiesThatASyncBringsInAreMergedIntoOneOnTheirOwn() {
        syncCopies(1, 1)
        // SyncResolver, started with the program, merges them once its grace delay after the start has passed.
        runBlocking { withTimeout(60_000) { while (copies() > 1) delay(500) } }
    }

    @Test
    fun twoCopiesOfATrackInAFolderAreFoundAsDuplicatesAndMergedIntoOne() = runComposeUiTest(EmptyCoroutineContext, EmptyCoroutineContext, 2.minutes) {
        // Two copies of one tagged file, one a second longer (so the merge of exact duplicates leaves them to the user).
        syncCopies(1, 2)
        setContent { App(null, {}, {}) }
        // The Library shows both copies before the merge.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Blue Monday").fetchSemanticsNodes().size == 2 }

        onNodeWithTag(TestTags.sidebarItem("workspace:sync-&-resolve")).performClick()
        onNodeWithText("Resolve Duplicates").performClick()
        onNodeWithText("Scan for duplicates").performClick()
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithTag("resolve-duplicates-pair-card").fetchSemanticsNodes().size == 1 }
        fun shows(text: String) = waitUntil(timeoutMillis = 30_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        fun gone(text: String) = waitUntil(timeoutMillis = 30_000) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

        // A swipe toward merging shows the pair merged; the picked pair's Undo takes it back while it waits.
        onNodeWithTag("resolve-duplicates-pair-card").performTouchInput { swipeRight() }
        shows("Merged")
        onNodeWithTag("resolve-duplicates-pair-card").performClick()
        onNodeWithTag("sync-resolve-settled-undo").performScrollTo().performClick()
        gone("Merged")
        // Kept separate, then undone: the pair is open again.
        onNodeWithTag("resolve-duplicates-pair-action-keep-separate").performClick()
        shows("Kept separate")
        onNodeWithTag("sync-resolve-settled-undo").performScrollTo().performClick()
        gone("Kept separate")
        waitUntil(timeoutMillis = 30_000) { runBlocking { koin.get<SuggestionRepository>().getPendingSuggestions(1).isNotEmpty() } }
        // Merged from its actions: one track is left, and the pair shows it merged.
        onNodeWithTag("resolve-duplicates-pair-action-merge").performClick()
        waitUntil(timeoutMillis = 30_000) { runBlocking { copies() } == 1 }
        shows("Merged")
        // The Library shows the merged track alone, without a restart.
        onNodeWithTag(TestTags.sidebarItem("workspace:library")).performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Blue Monday").fetchSemanticsNodes().size == 1 }
    }
}
