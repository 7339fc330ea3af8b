package com.velnoro.app.ui.screens.sources

import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.sources.SourceRepositoryImpl
import com.velnoro.p3.data.library.TagRepositoryImpl
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.sync.BackgroundSyncServiceImpl
import com.velnoro.p3.domain.sync.SyncServices
import com.velnoro.p3.domain.sync.folder.FolderSyncService
import com.velnoro.p3.platform.sync.SyncState
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class DroppedFolderTest {
    private val folder = Files.createTempDirectory("dropped-folder").toFile()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val database = LibraryDatabase(File(folder, "library.db"))
    private val sources = SourceRepositoryImpl(database, scope)
    private val sync = BackgroundSyncServiceImpl(sources, database, SyncServices(listOf(FolderSyncService(database))), scope)
    private val events = mutableListOf<String>()
    private val analytics = object : AnalyticsTracker {
        override val isBusy = MutableStateFlow(false)
        override fun track(name: String, props: Map<String, Any?>) { events += name }
        override fun trackScreen(screen: String) = Unit
    }

    @AfterTest
    fun close() {
        scope.cancel()
        database.close()
        folder.deleteRecursively()
    }

    /** The window's drop handler hands the view model the folders as this entry. */
    private fun dropped(dir: File) = DroppedFileImportEntry(path = normalizePath(dir.canonicalPath), name = dir.name)

    @Test
    fun aDroppedFolderBecomesAFolderSourceAndSyncsItsFiles() = runBlocking {
        val music = File(folder, "Music").apply { mkdirs() }
        File(music, "one.mp3").writeText("not audio")
        File(music, "live/two.flac").apply { parentFile.mkdirs() }.writeText("not audio")
        val viewModel = FilesSourceViewModel(sources, TagRepositoryImpl(database), sync, analytics, null, null)

        // Dropped twice, and with a trailing separator the second time: one source.
        assertEquals(emptyList(), viewModel.syncSelectedFolders(listOf(dropped(music))))
        assertEquals(emptyList(), viewModel.syncSelectedFolders(listOf(dropped(music).copy(path = music.canonicalPath + "/"))))

        val source = sources.observeAll().first().single().source as Source.File.LocalFolder
        assertEquals("Music", source.name)
        withTimeout(30_000) {
            sync.syncStates.first { it[source] is SyncState.CompletedState }
        }
        assertEquals(listOf("one", "two"), database.trackDao.getLibraryTracks().map { it.title }.sorted())
        assertTrue("platform.connected" in events)
    }
}
