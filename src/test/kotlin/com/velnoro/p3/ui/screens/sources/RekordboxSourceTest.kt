package com.velnoro.p3.ui.screens.sources

import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.data.library.TagRepositoryImpl
import com.velnoro.p3.data.preferences.PreferenceFile
import com.velnoro.p3.data.preferences.PreferencesRepositoryImpl
import com.velnoro.p3.data.preferences.SourceObserverImpl
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.sources.SourceRepositoryImpl
import com.velnoro.p3.domain.sync.BackgroundSyncServiceImpl
import com.velnoro.p3.domain.sync.SourceLibraryWriter
import com.velnoro.p3.domain.sync.SyncServices
import com.velnoro.p3.domain.sync.connect.ConnectionChoice
import com.velnoro.p3.domain.sync.connect.ConnectionRepository
import com.velnoro.p3.platform.rekordbox.RekordboxBackupService
import com.velnoro.p3.platform.rekordbox.RekordboxLoader
import com.velnoro.p3.platform.rekordbox.DefaultRekordboxConnector
import com.velnoro.p3.platform.rekordbox.RekordboxLibrary
import com.velnoro.p3.ui.shell.connection.ConnectionStateHolder
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class RekordboxSourceTest {
    private val folder = Files.createTempDirectory("rekordbox-source").toFile()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val database = LibraryDatabase(File(folder, "library.db"))
    private val settings = PreferenceFile(File(folder, "preferences.json"))
    private val preferences = PreferencesRepositoryImpl(settings)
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
    fun aRekordboxLibrarySyncsItsPlaylistsAnotherLibraryAsksBeforeReplacingThemAndABackupBringsItsDatabaseBack() = runBlocking {
        val library = File(folder, "rekordbox").apply { mkdirs() }
        File(library, "master.db").writeText("first")
        File(library, "rekordbox.xml").writeText(
            """<?xml version="1.0" encoding="UTF-8"?>
            <DJ_PLAYLISTS Version="1.0.0"><COLLECTION Entries="2">
                <TRACK TrackID="1" Name="Alpha" Artist="Ann" AverageBpm="124.00" Tonality="8A" TotalTime="300"/>
                <TRACK TrackID="2" Name="Bravo" Artist="Bo"/>
            </COLLECTION><PLAYLISTS><NODE Type="0" Name="ROOT" Count="1">
                <NODE Type="0" Name="Gigs" Count="1"><NODE Name="Warm up" Type="1" KeyType="0" Entries="2"><TRACK Key="2"/><TRACK Key="1"/></NODE></NODE>
            </NODE></PLAYLISTS></DJ_PLAYLISTS>""",
        )
        preferences.setRekordboxLibraryPath(library.path)
        val connections = ConnectionRepository()
        val loader = RekordboxLoader(preferences, sources, SourceLibraryWriter(database), connections)
        val sync = BackgroundSyncServiceImpl(sources, database, SyncServices(listOf(loader)), scope)
        val viewModel = DialogController(
            preferences, TagRepositoryImpl(database), sync, sources, analytics, SourceObserverImpl(database, settings), loader,
            hasRekordboxAccess = true,
        )

        withTimeout(30_000) { viewModel.state.first { it.isLibraryPathValid } }
        viewModel.syncOrConnect()
        val synced = withTimeout(30_000) { viewModel.state.first { it.playlistTags.isNotEmpty() } }
        assertEquals(listOf("Warm up"), synced.playlistTags.map { it.name })
        assertEquals(listOf("Bravo", "Alpha"), database.query("SELECT t.title FROM tag_entries e JOIN tags g ON g.id = e.tag_id JOIN tracks t ON t.id = e.track_id WHERE g.name = 'Warm up' ORDER BY e.position") { it.getString(1) })

        // Another library folder meets the synced lists: the shell's prompt asks, and Replace clears them.
        val other = File(folder, "other").apply { mkdirs() }
        File(library, "rekordbox.xml").copyTo(File(other, "rekordbox.xml"))
        // Its XML export, picked in the folder, stands for the folder.
        assertEquals(RekordboxLibrary.ConnectResultConnected(other.path), DefaultRekordboxConnector().connect(File(other, "rekordbox.xml").path))
        val prompt = ConnectionStateHolder(connections, scope)
        val choice = async { loader.confirmConnection(other.path) }
        withTimeout(30_000) { prompt.state.first { it != null } }
        prompt.choose(ConnectionChoice.REPLACE)
        assertEquals(ConnectionChoice.REPLACE, choice.await())
        assertEquals(0, database.query("SELECT COUNT(*) FROM tags WHERE name = 'Warm up'") { it.getInt(1) }.single())

        // The page's backup keeps the library's database; its restore brings it back.
        val backups = RekordboxBackupService(preferences)
        val backup = backups.createBackup(library.path)
        File(library, "master.db").writeText("changed")
        backups.restoreBackup(backup, library.path)
        assertEquals("first", File(library, "master.db").readText())
    }
}
