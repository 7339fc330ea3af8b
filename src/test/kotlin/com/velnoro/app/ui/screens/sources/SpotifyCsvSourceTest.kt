package com.velnoro.app.ui.screens.sources

import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.data.file.FileSelectionResult
import com.velnoro.p3.data.library.TagRepositoryImpl
import com.velnoro.p3.data.preferences.PreferenceFile
import com.velnoro.p3.data.preferences.SourceObserverImpl
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.sources.SourceRepositoryImpl
import com.velnoro.p3.domain.sync.BackgroundSyncServiceImpl
import com.velnoro.p3.domain.sync.SourceLibraryWriter
import com.velnoro.p3.domain.sync.SyncServices
import com.velnoro.p3.platform.spotifycsv.SpotifyCsvImporter
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import com.velnoro.app.ui.shell.settings.SourceListsState
import com.velnoro.app.ui.shell.settings.spotifyCsvRowState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class SpotifyCsvSourceTest {
    private val folder = Files.createTempDirectory("spotify-csv").toFile()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val database = LibraryDatabase(File(folder, "library.db"))
    private val sources = SourceRepositoryImpl(database, scope)
    private val analytics = object : AnalyticsTracker {
        override val isBusy = MutableStateFlow(false)
        override fun track(name: String, props: Map<String, Any?>) = Unit
        override fun trackScreen(screen: String) = Unit
    }

    @AfterTest
    fun close() {
        scope.cancel()
        database.close()
        folder.deleteRecursively()
    }

    @Test
    fun aPickedCsvExportIsImportedAsItsPlaylistsInOrderAndForgettingItRemovesThem() = runBlocking {
        val csv = File(folder, "export.csv").apply {
            writeText("Track URI,Track Name,Artist Name(s),Playlist Name\nspotify:track:a,Alpha,\"Ann, Bo\",Road\nspotify:track:b,\"Bravo, live\",Cy,Road\n")
        }
        val importer = SpotifyCsvImporter(SourceLibraryWriter(database))
        val sync = BackgroundSyncServiceImpl(sources, database, SyncServices(listOf(importer)), scope)
        val viewModel = SpotifyCsvSourceViewModel(
            TagRepositoryImpl(database), sources, sync, importer, analytics,
            SourceObserverImpl(database, PreferenceFile(File(folder, "preferences.json"))),
        ) { FileSelectionResult.FileSelected(csv.name, csv.path) }

        viewModel.pickCsvFile()
        val row = withTimeout(30_000) { viewModel.state.first { it.imports.singleOrNull()?.progress == ImportStatus.Imported && it.tags.isNotEmpty() } }.imports.single()
        assertEquals(listOf("Road"), row.lists.map { it.name })
        // The page's lists box lists it.
        assertTrue(spotifyCsvRowState(row.lists, false, {}, null) is SourceListsState.HasLists)
        assertEquals(2, row.trackCount)
        assertEquals(listOf("Alpha", "Bravo, live"), database.query("SELECT t.title FROM tag_entries e JOIN tags g ON g.id = e.tag_id JOIN tracks t ON t.id = e.track_id WHERE g.name = 'Road' ORDER BY e.position") { it.getString(1) })

        viewModel.forgetSource(row.source)
        withTimeout(30_000) { while (database.query("SELECT COUNT(*) FROM tags WHERE name = 'Road'") { it.getInt(1) }.single() > 0) delay(50) }
    }
}
