package com.velnoro.p3.platform.search

import com.velnoro.p3.data.library.TagRepositoryImpl
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.sources.SourceRepositoryImpl
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.sync.BackgroundSyncServiceImpl
import com.velnoro.p3.domain.sync.SyncServices
import com.velnoro.p3.platform.discogs.api.DiscogsApi
import com.velnoro.p3.platform.discogs.auth.DiscogsClientProvider
import com.velnoro.p3.platform.matchcache.TrackMetadata
import com.velnoro.p3.platform.spotify.api.SpotifyApi
import com.velnoro.p3.platform.spotify.api.SpotifyAuth
import com.velnoro.p3.platform.tidal.auth.TidalAuthRepository
import com.velnoro.p3.platform.tidal.auth.TidalAuthenticator
import com.velnoro.p3.platform.youtube.api.YouTubeAuth
import com.velnoro.p3.platform.youtube.api.YouTubeChannels
import com.velnoro.server.AppServerStub
import com.velnoro.server.ServiceTrack
import com.velnoro.tangle.platform.PlatformSearchService
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.runBlocking

class SearchServiceTest {
    private val folder = Files.createTempDirectory("search").toFile()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val database = LibraryDatabase(File(folder, "library.db"))
    private val sources = SourceRepositoryImpl(database, scope)
    private val server = AppServerStub.start()

    @AfterTest
    fun close() {
        listOf("spotify", "youtube").forEach { System.clearProperty("$it.api.url") }
        server.close()
        scope.cancel()
        database.close()
        folder.deleteRecursively()
    }

    @Test
    fun oneTrackOnTwoServicesIsOneResultThatSavingAddsToTheLibrary() = runBlocking {
        val sync = BackgroundSyncServiceImpl(sources, database, SyncServices(emptyList()), scope)
        val spotify = SpotifyAuth(sources, sync).apply { signIn("s") }
        val youtube = YouTubeAuth().apply { signIn("y") }
        listOf("spotify" to "s", "youtube" to "y").forEach { (service, token) ->
            System.setProperty("$service.api.url", "${server.url}/$service")
            server.serviceAccounts.add(service, token, "Ann")
        }
        server.serviceAccounts.addTrack("spotify", ServiceTrack("4uLU6hMCjMI75M1A2tKUQC", "Windowlicker", "Aphex Twin", durationSeconds = 366))
        server.serviceAccounts.addTrack("spotify", ServiceTrack("1", "Xtal", "Aphex Twin", durationSeconds = 294))
        server.serviceAccounts.addTrack("youtube", ServiceTrack("UBS4Gi1y_nc", "Windowlicker", "Aphex Twin"))
        val platforms = PlatformSearchService(
            SpotifyApi(spotify), YouTubeChannels(youtube), TidalAuthenticator(TidalAuthRepository()), DiscogsApi(DiscogsClientProvider(sources, sync)),
        )
        val library = LibraryLookup(TagRepositoryImpl(database), sources)
        val service = SearchService(platforms, library)
        val request = SearchRequest(TrackMetadata(), "windowlicker aphex", SourceType.all().toSet())

        val found = service.search(request).last()
        assertEquals(listOf(setOf(SourceType.Spotify, SourceType.YouTube)), found.map { it.matches.keys })
        assertEquals(null, found.single().id)

        val trackId = SearchCoordinator(database, sources, library).save(found.single()).getOrNull()!!
        assertEquals(trackId.toString(), service.search(request).last().single().id)
    }
}
