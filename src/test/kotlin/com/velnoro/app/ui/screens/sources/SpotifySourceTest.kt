package com.velnoro.app.ui.screens.sources

import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.data.library.TagRepositoryImpl
import com.velnoro.p3.data.preferences.PreferenceFile
import com.velnoro.p3.data.preferences.PreferencesRepositoryImpl
import com.velnoro.p3.data.preferences.SourceObserverImpl
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.sources.SourceRepositoryImpl
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.sync.BackgroundSyncServiceImpl
import com.velnoro.p3.domain.sync.SyncServices
import com.velnoro.p3.platform.spotify.api.SpotifyApi
import com.velnoro.p3.platform.spotify.api.SpotifyAuth
import com.velnoro.p3.domain.sync.SourceLibraryWriter
import com.velnoro.p3.platform.oauth.ServiceLibrarySync
import com.velnoro.server.AppServerStub
import com.velnoro.server.ServicePlaylist
import com.velnoro.server.ServiceTrack
import com.velnoro.tangle.platform.AuthState
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class SpotifySourceTest {
    private val folder = Files.createTempDirectory("spotify-source").toFile()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val database = LibraryDatabase(File(folder, "library.db"))
    private val settings = PreferenceFile(File(folder, "preferences.json"))
    private val sources = SourceRepositoryImpl(database, scope)
    private val server = AppServerStub.start()
    private val sync = BackgroundSyncServiceImpl(
        sources, database, SyncServices(listOf(ServiceLibrarySync(SourceLibraryWriter(database), mapOf(SourceType.Spotify to lazy { api })))), scope,
    )
    private val auth = SpotifyAuth(sources, sync)
    private val api: SpotifyApi = SpotifyApi(auth)
    private val events = mutableListOf<String>()
    private val analytics = object : AnalyticsTracker {
        override val isBusy = MutableStateFlow(false)
        override fun track(name: String, props: Map<String, Any?>) { events += name }
        override fun trackScreen(screen: String) = Unit
    }

    @AfterTest
    fun close() {
        System.clearProperty("spotify.api.url")
        server.close()
        scope.cancel()
        database.close()
        folder.deleteRecursively()
    }

    @Test
    fun aSignedInSpotifyAccountShowsItsNameItsPlaylistsArriveAsListsAndDeletingItsDataRemovesThem() = runBlocking {
        System.setProperty("spotify.api.url", "${server.url}/spotify")
        server.serviceAccounts.add("spotify", "token-1", "Ann")
        listOf("t1" to "Alpha", "t2" to "Bravo").forEach { (id, title) -> server.serviceAccounts.addTrack("spotify", ServiceTrack(id, title, "Ann's band")) }
        server.serviceAccounts.addPlaylist("spotify", "token-1", ServicePlaylist("p1", "Road trip", listOf("t2", "t1")))
        val viewModel = SpotifySourceViewModel(
            auth, api, PreferencesRepositoryImpl(settings), TagRepositoryImpl(database), sync, sources, analytics,
            SourceObserverImpl(database, settings),
        )

        // The page starts the sign-in; the token it gives arrives afterwards.
        viewModel.reconnect()
        auth.signIn("token-1")
        val connected = withTimeout(30_000) { viewModel.state.first { it.username != null } }
        assertIs<AuthState.Connected>(connected.authState)
        assertEquals("Ann", connected.username)
        withTimeout(30_000) { while (sources.getByType(SourceType.Spotify).isEmpty()) kotlinx.coroutines.delay(50) }
        assertEquals(listOf("platform.connect_started", "platform.connected"), events)

        // The sync after connecting brings the playlist as a list, its tracks in order.
        val synced = withTimeout(30_000) { viewModel.state.first { it.tags.isNotEmpty() } }
        assertEquals(listOf("Road trip"), synced.tags.map { it.name })
        assertEquals(listOf("Bravo", "Alpha"), database.query("SELECT t.title FROM tag_entries e JOIN tracks t ON t.id = e.track_id ORDER BY e.position") { it.getString(1) })

        viewModel.removeSource()
        withTimeout(30_000) { while (database.queryLong("SELECT COUNT(*) FROM tracks") > 0) kotlinx.coroutines.delay(50) }
        assertEquals(emptyList(), viewModel.state.first { it.tags.isEmpty() }.tags)
    }
}
