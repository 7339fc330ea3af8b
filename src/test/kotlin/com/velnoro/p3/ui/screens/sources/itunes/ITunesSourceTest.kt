package com.velnoro.p3.ui.screens.sources.itunes

import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.data.library.TagRepositoryImpl
import com.velnoro.p3.data.preferences.PreferenceFile
import com.velnoro.p3.data.preferences.SourceObserverImpl
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.sources.SourceRepositoryImpl
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.sync.BackgroundSyncServiceImpl
import com.velnoro.p3.domain.sync.SourceLibraryWriter
import com.velnoro.p3.domain.sync.SyncServices
import com.velnoro.p3.platform.itunes.ITunesLibraryAccess
import com.velnoro.p3.platform.itunes.ITunesLibraryReader
import com.velnoro.p3.platform.itunes.ITunesLibrarySync
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class ITunesSourceTest {
    private val folder = Files.createTempDirectory("itunes-source").toFile()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val database = LibraryDatabase(File(folder, "library.db"))
    private val settings = PreferenceFile(File(folder, "preferences.json"))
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
    fun aConnectedITunesLibraryTakesTheMusicFolderItsFileNamesAndSyncsItsPlaylists() = runBlocking {
        val music = File(folder, "My Music").apply { mkdirs() }
        val library = File(folder, "Library.xml")
        library.writeText(
            """<?xml version="1.0" encoding="UTF-8"?>
            <!DOCTYPE plist PUBLIC "-//Apple Computer//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
            <plist version="1.0"><dict>
                <key>Major Version</key><integer>1</integer>
                <key>Music Folder</key><string>${music.toURI()}</string>
                <key>Tracks</key><dict>
                    <key>7</key><dict><key>Track ID</key><integer>7</integer><key>Name</key><string>Alpha</string></dict>
                    <key>8</key><dict><key>Track ID</key><integer>8</integer><key>Name</key><string>Bravo</string></dict>
                </dict>
                <key>Playlists</key><array>
                    <dict><key>Name</key><string>Library</string><key>Master</key><true/></dict>
                    <dict><key>Name</key><string>Evening</string><key>Playlist ID</key><integer>5</integer><key>Playlist Items</key><array>
                        <dict><key>Track ID</key><integer>8</integer></dict><dict><key>Track ID</key><integer>7</integer></dict>
                    </array></dict>
                </array>
            </dict></plist>""",
        )
        settings[ITunesLibraryAccess.PATH_KEY] = library.path
        val access = ITunesLibraryAccess(settings)
        val sync = BackgroundSyncServiceImpl(sources, database, SyncServices(listOf(ITunesLibrarySync(ITunesLibraryReader(access), SourceLibraryWriter(database)))), scope)
        val viewModel = ITunesSourceViewModel(
            TagRepositoryImpl(database), sync, sources, analytics, ITunesLibraryReader(access), access, SourceObserverImpl(database, settings),
        )

        viewModel.initialize()
        val connected = withTimeout(30_000) { viewModel.state.first { it.libraryPath != null } }
        assertEquals(music.path, connected.libraryPath)
        val files = sources.getByType(SourceType.ITunesFile).single().source as Source.File
        assertEquals(music.path, files.rootPath)
        // Its sync brings the library and its own playlist as lists, the playlist's tracks in order.
        val synced = withTimeout(30_000) { viewModel.state.first { it.tags.size == 2 } }
        assertEquals(listOf("Library", "Evening"), synced.tags.map { it.name })
        // The page's Playlists box lists both.
        assertEquals(listOf("Library", "Evening"), synced.iTunesTags.map { it.name })
        assertEquals(listOf("Bravo", "Alpha"), database.query("SELECT t.title FROM tag_entries e JOIN tags g ON g.id = e.tag_id JOIN tracks t ON t.id = e.track_id WHERE g.name = 'Evening' ORDER BY e.position") { it.getString(1) })
    }
}
