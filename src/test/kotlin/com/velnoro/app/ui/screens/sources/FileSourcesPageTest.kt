package com.velnoro.app.ui.screens.sources

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.velnoro.app.App
import com.velnoro.app.ui.shell.onboarding.skipOnboarding
import com.velnoro.app.ui.shell.settings.FileSourceTable
import com.velnoro.player.ui.components.FileSourceStatus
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
import com.velnoro.p3.ui.testtags.TestTags
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module

@OptIn(ExperimentalTestApi::class)
class FileSourcesPageTest {
    @Test
    fun theFilesPageListsAFolderThatIsEditedLiveSyncedAndRemoved() {
        val dataFolder = Files.createTempDirectory("files-page").toFile()
        val music = File(dataFolder, "music").apply { mkdirs() }
        System.setProperty(DatabaseLocation.DATA_DIR_PROPERTY, dataFolder.path)
        val koin = initKoin(
            coreModule, module { single(named("appVersion")) { "test" } }, databaseModule, dataModule,
            domainModule, playbackModule, syncModule, platformModule, networkModule, integrationsModule,
            analyticsModule, updateModule, uiModule,
        ).koin.also { it.skipOnboarding() }
        val database = koin.get<LibraryDatabase>()
        fun sources() = database.query("SELECT name || ':' || type FROM source_instances WHERE type <> 'Tangle'") { it.getString(1) }
        fun tracks() = database.queryLong("SELECT COUNT(*) FROM source_tracks")
        try {
            runComposeUiTest {
                setContent { App(null, {}, {}) }
                // The folder picker's result goes through the page's view model.
                runBlocking { koin.get<FilesSourceViewModel>().resolveSelectedPaths(listOf(music.path)) }
                onNodeWithTag(TestTags.sidebarItem("workspace:settings")).performClick()
                onNodeWithTag(TestTags.nav("source:files")).performClick()
                waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("music")).fetchSemanticsNodes().isNotEmpty() }

                onNodeWithContentDescription("Edit folder").performClick()
                onNode(hasText("music") and hasSetTextAction()).performTextReplacement("Mixes")
                onNodeWithTag("file-source:save").performClick()
                waitUntil(timeoutMillis = 10_000) { sources() == listOf("Mixes:LocalFolder") }

                // Live sync on: a file added to the folder reaches the library without a sync.
                onNodeWithTag("ui-shell:settings:files-live-sync-switch").performClick()
                // The watch starts a moment after the switch, so the file is written again until it is seen.
                var written = 0L
                waitUntil(timeoutMillis = 20_000) {
                    if (System.currentTimeMillis() - written > 4_000) written = System.currentTimeMillis().also { writeWav(File(music, "New.wav")) }
                    tracks() == 1L
                }
                waitUntil(timeoutMillis = 10_000) { koin.get<FilesSourceViewModel>().state.value.syncingIds.isEmpty() }

                onNodeWithContentDescription("Remove folder").performClick()
                onNodeWithTag("ui-shell:file-location-remove-dialog:remove").performClick()
                waitUntil(timeoutMillis = 10_000) { sources().isEmpty() && tracks() == 0L }
            }
        } finally {
            runBlocking { koin.get<CoroutineScope>(named("AppScope")).coroutineContext.job.cancelAndJoin() }
            database.close()
            stopKoin()
            System.clearProperty(DatabaseLocation.DATA_DIR_PROPERTY)
            dataFolder.deleteRecursively()
        }
    }

    @Test
    fun theFilesTableOffersNoOpenFolderForAFolderThatCannotBeOpened() = runComposeUiTest {
        val gone = FileSourceRowUi(1, "Gone", "/no/such/folder", emptyList(), FileSourceStatus.Offline, canOpenFolder = false)
        setContent { FileSourceTable(listOf(gone), onOpen = {}, onSync = {}, onEdit = {}, onRemove = {}, onAddFolder = {}) }
        onNodeWithContentDescription("Edit folder").assertExists()
        onNodeWithContentDescription("Open folder").assertDoesNotExist()
    }

    /** A short silent WAV file, which the folder sync reads as a track named after the file. */
    private fun writeWav(file: File) {
        val data = ByteArray(1600)
        val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data.size)
        file.writeBytes(header.array() + data)
    }
}
