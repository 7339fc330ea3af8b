package com.velnoro.p3.platform.search

import com.velnoro.p3.domain.combine.TrackMatchStatus
import com.velnoro.p3.domain.combine.MatchKey
import com.velnoro.p3.domain.combine.CombineRepository
import com.velnoro.p3.data.room.entities.TrackEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.CompletableDeferred
import com.velnoro.p3.ui.screens.universalsearch.UniversalSearchViewModel
import com.velnoro.p3.ui.screens.tracks.uimodel.toTrackUiModel
import com.velnoro.p3.ui.screens.tracks.uimodel.CaptureTrackState
import com.velnoro.p3.ui.screens.tracks.uimodel.CaptureRowMapper
import com.velnoro.p3.ui.screens.preview.SearchState
import com.velnoro.p3.platform.search.permalink.PermalinkResolver
import com.velnoro.p3.logging.AppLogger
import com.velnoro.p3.domain.capture.CaptureStatus
import com.velnoro.p3.domain.capture.CaptureSearchService
import com.velnoro.p3.domain.capture.CaptureRecorder
import com.velnoro.p3.domain.capture.CaptureQueue
import com.velnoro.p3.analytics.AnalyticsStandIn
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

    private val sync = BackgroundSyncServiceImpl(sources, database, SyncServices(emptyList()), scope)
    private val library = LibraryLookup(TagRepositoryImpl(database), sources)

    /** The search over Spotify and YouTube, signed in, with Windowlicker on both. */
    private val platforms: PlatformSearchService by lazy {
        val spotify = SpotifyAuth(sources, sync).apply { signIn("s") }
        val youtube = YouTubeAuth().apply { signIn("y") }
        listOf("spotify" to "s", "youtube" to "y").forEach { (service, token) ->
            System.setProperty("$service.api.url", "${server.url}/$service")
            server.serviceAccounts.add(service, token, "Ann")
        }
        server.serviceAccounts.addTrack("spotify", ServiceTrack("4uLU6hMCjMI75M1A2tKUQC", "Windowlicker", "Aphex Twin", durationSeconds = 366))
        server.serviceAccounts.addTrack("spotify", ServiceTrack("1", "Xtal", "Aphex Twin", durationSeconds = 294))
        server.serviceAccounts.addTrack("youtube", ServiceTrack("UBS4Gi1y_nc", "Windowlicker", "Aphex Twin"))
        PlatformSearchService(
            SpotifyApi(spotify), YouTubeChannels(youtube), TidalAuthenticator(TidalAuthRepository()), DiscogsApi(DiscogsClientProvider(sources, sync)),
        )
    }

    @Test
    fun oneTrackOnTwoServicesIsOneResultThatSavingAddsToTheLibrary() = runBlocking {
        val service = SearchService(platforms, library)
        val request = SearchRequest(TrackMetadata(), "windowlicker aphex", SourceType.all().toSet())

        val found = service.search(request).last()
        assertEquals(listOf(setOf(SourceType.Spotify, SourceType.YouTube)), found.map { it.matches.keys })
        assertEquals(null, found.single().id)

        val trackId = SearchCoordinator(database, sources, library).save(found.single()).getOrNull()!!
        assertEquals(trackId.toString(), service.search(request).last().single().id)
    }

    @Test
    fun aCaptureIsSearchedForAndResolvedByTheResultSearchEverywhereSaves() = runBlocking {
        val service = SearchService(platforms, library)
        val coordinator = SearchCoordinator(database, sources, library)
        val recorder = CaptureRecorder(service, PermalinkResolver(platforms))
        val queue = CaptureQueue()
        val viewModel = UniversalSearchViewModel(
            service, coordinator, TagRepositoryImpl(database), sources, AnalyticsStandIn(), AppLogger.instance, queue,
            CaptureSearchService(recorder, coordinator, database.trackDao), null,
        )

        val capture = recorder.record("Aphex Twin - Windowlicker")
        val row = CaptureRowMapper.buildRow(capture.toTrackUiModel(null))
        assertEquals(CaptureTrackState.Matched to "Windowlicker", row.trackState to capture.title)

        queue.select(capture.pendingCaptureId)
        viewModel.search(query = "windowlicker")
        val results = withTimeout(30_000) { viewModel.state.first { it is SearchState.Results } as SearchState.Results }
        val saved = CompletableDeferred<Long>()
        viewModel.saveResult(results.results.single(), null, { saved.complete(it) }, { saved.completeExceptionally(AssertionError()) })
        val trackId = withTimeout(30_000) { saved.await() }

        assertEquals(CaptureStatus.Resolved(trackId), recorder.get(capture.pendingCaptureId)?.status)
        assertEquals(emptyList(), recorder.observePendingCaptures(null).first())
        assertEquals(null, queue.pendingCaptureId.value)
        assertEquals(listOf(trackId), database.trackDao.observeCaptureProvenance().first().map { it.trackId })
    }

    @Test
    fun aCombinedListsMissingTrackIsFoundAtTheOtherListsServiceAndJoinsThatList() = runBlocking {
        val tags = TagRepositoryImpl(database)
        val lists = listOf("LocalFolder", "Spotify").map { type ->
            val source = database.sourceInstanceDao.insert(SourceInstanceEntity(type = type, location = "/music"))
            database.tagDao.insert(TagEntity(sourceId = source, idAtSource = "late-$type", name = "Late Night", type = "Playlist", platformListKind = "playlist"))
            source
        }
        val track = database.trackDao.insert(TrackEntity(title = "Windowlicker", artists = "Aphex Twin", durationSeconds = 366))
        database.trackDao.insertSourceTrack(SourceTrackEntity(trackId = track, sourceId = lists[0], idAtSource = "windowlicker.flac"))
        val (folderList, spotifyList) = tags.getRankedTags().first().sortedBy { it.source.source.id }
        tags.addTagToTrack(track, "windowlicker.flac", folderList)
        val combine = CombineRepository(tags, PlatformSearch(platforms, library), platforms, database, scope).apply { start() }

        val group = combine.linkTags(listOf(folderList, spotifyList))
        val state = withTimeout(30_000) { combine.matches.first { it.values.any { s -> s.status == TrackMatchStatus.MATCH } } }.values.single()
        assertEquals(MatchKey(track, lists[1]) to "4uLU6hMCjMI75M1A2tKUQC", state.key to state.foundTrack?.idAtSource)
        assertEquals(setOf(track), tags.getTrackIdsByTags(listOf(spotifyList)).values.single())
        assertEquals(setOf(lists[0], lists[1]), tags.getTrackById(track)!!.sources.map { it.source.id }.toSet())
        assertEquals(null, withTimeout(30_000) { combine.groupProgress.first { group !in it } }[group])
    }
}
