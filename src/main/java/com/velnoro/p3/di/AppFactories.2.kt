package com.velnoro.p3.di

import com.velnoro.app.PlayerViewModel
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.domain.inbox.InboxFormat
import com.velnoro.p3.domain.onboarding.OnboardingController
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.logging.AppLogger
import com.velnoro.tangle.platform.AppleMusicStorefrontApi
import com.velnoro.tangle.platform.PlatformMatchService
import com.velnoro.tangle.platform.PlatformSearchService
import com.velnoro.p3.platform.features.FeatureFlags
import com.velnoro.p3.platform.matchcache.MatchCacheStore
import com.velnoro.p3.platform.opensubsonic.OpenSubsonicClient
import com.velnoro.p3.platform.search.TrackMatcher
import com.velnoro.p3.platform.soundcloud.SoundcloudApi
import com.velnoro.p3.platform.spotify.api.SpotifyApi
import com.velnoro.p3.platform.tidal.auth.TidalAuthenticator
import com.velnoro.p3.platform.youtube.api.YouTubeChannelsApi
import com.velnoro.p3.ui.app.OnboardingStateHolder
import com.velnoro.player.ui.components.SearchController
import com.velnoro.p3.ui.components.matching.TrackMatchHandler
import com.velnoro.p3.ui.jank.PlaylistOrderer
import com.velnoro.p3.ui.jank.StressViewModel
import com.velnoro.p3.ui.jank.readOptions
import com.velnoro.p3.ui.screens.placeholder.StateHolder
import com.velnoro.p3.ui.screens.mergedialog.SyncStateHolder
import com.velnoro.app.ui.screens.sources.SourcesViewModel
import com.velnoro.app.ui.screens.sources.SourcesViewModel2
import com.velnoro.app.ui.screens.sources.SourcesViewModel3
import com.velnoro.app.ui.screens.sources.SourcesViewModel4
import com.velnoro.app.ui.screens.sources.SourcesViewModel6
import com.velnoro.app.ui.screens.sources.SourcesViewModel7
import com.velnoro.app.ui.screens.sources.SourcesViewModel8
import com.velnoro.p3.ui.screens.sources.itunes.ITunesSourceViewModel
import com.velnoro.app.ui.screens.sources.musicservers.MusicServersViewModel
import com.velnoro.app.ui.shell.inbox.InboxViewModel
import com.velnoro.app.ui.shell.library.LibraryStateController
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import kotlinx.coroutines.CoroutineScope

/**
 * Builders for the container's definitions. Each takes the resolving Scope and a ParametersHolder
 * and resolves its constructor arguments from the scope. The holder is accepted but none of these
 * builders read it.
 */
object AppFactories {

    /**
     * Resolves every argument by its declared type. If a type has no binding, scope.get fails the
     * whole construction.
     */
    private fun soundCloudSourceViewModel(scope: Scope, holder: ParametersHolder): SourcesViewModel = SourcesViewModel(
        soundCloudSource = scope.get(),
        soundCloudAccountApi = scope.get(),
        preferences = scope.get(),
        tagRepository = scope.get(),
        syncOrchestrator = scope.get(),
        strings = scope.get(),
        analytics = scope.get(),
        sourceObserver = scope.get(),
    )

    private fun spotifySourceViewModel(scope: Scope, holder: ParametersHolder): SourcesViewModel3 = SourcesViewModel3(
        spotifySource = scope.get(),
        spotifyAccountApi = scope.get(),
        preferences = scope.get(),
        tagRepository = scope.get(),
        syncOrchestrator = scope.get(),
        strings = scope.get(),
        analytics = scope.get(),
        sourceObserver = scope.get(),
    )

    private fun sourceInstanceController(scope: Scope, holder: ParametersHolder): StressViewModel {
        // The DAO is resolved once here and shared by SyncKeyLookup, unlike the lambda
        // dependencies, which are looked up again on every call.
        val sourceInstanceDao: SourceInstanceDao = scope.get()
        // The lambdas for reconnectMockSpotify, resetMergeSetup and rowSyncKeysProvider capture
        // scope and resolve their targets only when invoked, so SourcesViewModel3,
        // OnboardingController and BackgroundSyncService are not created while StressViewModel is
        // being built.
        return StressViewModel(
            mockSourceOptions = readOptions(),
            syncOrchestrator = scope.get(),
            mockPlatformServer = scope.get(),
            mockSyncLoad = scope.get(),
            reconnectMockSpotify = { refreshSpotifySource(scope) },
            syncKeyLookup = SyncKeyLookup(sourceInstanceDao),
            resetMergeSetup = { resetOnboardingState(scope) },
            writeTransactionRunner = WriteTransactionRunner(scope),
            playlistOrderer = PlaylistOrderer(
                tagRepository = scope.get(),
                syncService = scope.get(),
                authStateSource = scope.get(),
                rowSyncKeysProvider = { syncingSourceIds(scope) },
            ),
        )
    }

    /** Completion callback that does nothing. */
    private fun noOp() = Unit

    /**
     * Fetches SourcesViewModel3 from the scope on each call; whether that returns a shared
     * instance or a new one depends on how that type is registered.
     */
    private fun refreshSpotifySource(scope: Scope) = scope.get<SourcesViewModel3>().reconnect()

    /**
     * Passes restoredFromState = false and a completion callback that ignores the result, so the
     * caller gets no signal when the reset finishes.
     */
    private fun resetOnboardingState(scope: Scope) =
        scope.get<OnboardingController>().reset(restoredFromState = false) { noOp() }

    /**
     * Relies on syncStates().value being a Map; any other type makes the cast throw
     * ClassCastException. Only the keys are returned, so the values are never read and an empty
     * map gives an empty collection.
     */
    private fun syncingSourceIds(scope: Scope): Collection<*> =
        (scope.get<BackgroundSyncService>().syncStates().value as Map<*, *>).keys

    private fun youTubeSourceViewModel(scope: Scope, holder: ParametersHolder): SourcesViewModel4 =
        SourcesViewModel4(
            youTubeAccountApi = scope.get(),
            youTubeChannelsApi = scope.get(),
            preferences = scope.get(),
            tagRepository = scope.get(),
            syncOrchestrator = scope.get(),
            strings = scope.get(),
            analytics = scope.get(),
            sourceObserver = scope.get(),
        )

    private fun rekordboxSourceViewModel(scope: Scope, holder: ParametersHolder): SourcesViewModel8 =
        SourcesViewModel8(
            preferences = scope.get(),
            tagRepository = scope.get(),
            syncOrchestrator = scope.get(),
            strings = scope.get(),
            analytics = scope.get(),
            sourceObserver = scope.get(),
            rekordboxLoader = scope.get(),
        )

    private fun itunesSourceViewModel(scope: Scope, holder: ParametersHolder): ITunesSourceViewModel =
        ITunesSourceViewModel(
            tagRepository = scope.get(),
            syncOrchestrator = scope.get(),
            strings = scope.get(),
            analytics = scope.get(),
            iTunesLibraryReader = scope.get(),
            iTunesLibraryAccess = scope.get(),
            sourceObserver = scope.get(),
        )

    /**
     * This builder takes a rowSyncService and does not take a syncOrchestrator or preferences.
     */
    private fun liveSyncSourceViewModel(scope: Scope, holder: ParametersHolder): SourcesViewModel7 =
        SourcesViewModel7(
            stringsProvider = scope.get(),
            tagRepository = scope.get(),
            rowSyncService = scope.get(),
            analytics = scope.get(),
            liveSyncRepository = scope.get(),
            liveSyncController = scope.get(),
        )

    /**
     * Unlike the other source view models, this one is given no sourceObserver.
     */
    private fun discogsSourceViewModel(scope: Scope, holder: ParametersHolder): SourcesViewModel6 =
        SourcesViewModel6(
            discogsAuthTokenProvider = scope.get(),
            discogsAccountApi = scope.get(),
            preferences = scope.get(),
            tagRepository = scope.get(),
            syncOrchestrator = scope.get(),
            strings = scope.get(),
            analytics = scope.get(),
        )

    private fun spotifyCsvSourceViewModel(scope: Scope, holder: ParametersHolder): SourcesViewModel2 =
        SourcesViewModel2(
            tagRepository = scope.get(),
            strings = scope.get(),
            syncOrchestrator = scope.get(),
            spotifyCsvImporter = scope.get(),
            analytics = scope.get(),
            sourceObserver = scope.get(),
        )

    private fun openSubsonicSourceViewModel(scope: Scope, holder: ParametersHolder): MusicServersViewModel =
        MusicServersViewModel(
            openSubsonicApi = scope.get(),
            signedInAccountsMonitor = scope.get(),
            strings = scope.get(),
            tagRepository = scope.get(),
            syncOrchestrator = scope.get(),
            sourceObserver = scope.get(),
            myServersEnabled = scope.get<FeatureFlags>().myServersEnabled(),
            accountStore = scope.get(),
        )

    private fun inboxViewModel(scope: Scope, holder: ParametersHolder): InboxViewModel {
        val format: InboxFormat = scope.get()
        val feedbackSink: FeedbackSink = scope.get()
        // Both InboxViewModel and LibraryStateController take the coroutine scope registered under
        // the "AppScope" qualifier. Resolving an unqualified CoroutineScope would not find that
        // binding.
        return InboxViewModel(
            inboxFormat = format,
            feedbackSink = feedbackSink,
            scope = scope.get<CoroutineScope>(named("AppScope")),
            exportMaxItems = scope.get<FeatureFlags>().exportMaxItems(),
            exportMaxSnippetLines = scope.get<FeatureFlags>().exportMaxSnippetLines(),
            includeBundleMetadata = scope.get<FeatureFlags>().includeBundleMetadata(),
        )
    }

    private fun appInfoViewModel(scope: Scope, holder: ParametersHolder): StateHolder = StateHolder(
        analytics = scope.get(),
    )

    private fun onboardingViewModel(scope: Scope, holder: ParametersHolder): OnboardingStateHolder =
        OnboardingStateHolder(onboardingController = scope.get())

    private fun syncStatusViewModel(scope: Scope, holder: ParametersHolder): SyncStateHolder =
        SyncStateHolder(rowSyncService = scope.get())

    private fun libraryViewModel(scope: Scope, holder: ParametersHolder): LibraryStateController =
        LibraryStateController(
            collectionSyncController = scope.get(),
            collectionProgressSource = scope.get(),
            syncOrchestrator = scope.getOrNull(),
            scope = scope.get<CoroutineScope>(named("AppScope")),
        )

    /**
     * The order of this list is the order the services are handed to PlatformMatchService, so
     * reordering it can change which platform is tried or preferred first.
     */
    private fun trackMatcher(scope: Scope, holder: ParametersHolder): PlatformMatchService =
        PlatformMatchService(
            listOf(
                scope.get<PlatformSearchService>(),
                scope.get<AppleMusicStorefrontApi>(),
                scope.get<YouTubeChannelsApi>(),
                scope.get<SpotifyApi>(),
                scope.get<SoundcloudApi>(),
                scope.get<TidalAuthenticator>(),
                scope.get<OpenSubsonicClient>(),
            ),
            scope.get<MatchCacheStore>(),
            scope.get<AppLogger>(),
            matchCachePolicy = PlatformMatchService.defaultMatchCachePolicy(),
            matchCacheWriter = scope.get(),
        )

    private fun trackMatchUseCase(scope: Scope, holder: ParametersHolder): SearchController =
        SearchController(
            matcher = scope.get<PlatformMatchService>(),
            analytics = scope.get(),
        )

    /**
     * SearchController is requested twice, for trackMatchUseCase and for playlistSetup. Whether
     * both parameters receive the same object depends on how SearchController is registered.
     */
    private fun searchBarViewModel(scope: Scope, holder: ParametersHolder): TrackMatchHandler =
        TrackMatchHandler(
            tagRepository = scope.get(),
            trackMatchUseCase = scope.get<SearchController>(),
            crossFetchCoordinator = scope.get<PlayerViewModel>(),
            searchService = scope.get<PlatformSearchService>(),
            trackMatcher = scope.get<TrackMatcher>(),
            playlistSetup = scope.get<SearchController>(),
        )
}
