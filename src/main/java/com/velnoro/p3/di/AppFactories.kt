/*
 * Registers the app's dependency graph with Koin: appModule calls registerAppDefinitions, which
 * binds each type with single or factory to a lambda that forwards to one private builder. Each
 * builder pulls its constructor arguments from the resolving Scope through get, which throws for
 * an unregistered type, or getOrNull, which yields null. Koin runs a single's builder on its first
 * lookup and a factory's on every lookup, so the get calls inside builders, not the order of
 * registration, decide construction order. Builders share state through three named coroutine
 * scopes, one MutableStateFlow of tags, and two Boolean flows derived from BackgroundSyncService.
 */
package com.velnoro.p3.di

import com.velnoro.app.PlayerViewModel
import com.velnoro.p3.app.background.BackgroundCondition
import com.velnoro.p3.app.background.BackgroundStateMonitor
import com.velnoro.p3.app.background.FeedbackPrompt
import com.velnoro.p3.app.background.FeedbackSender
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.platform.features.FeatureFlags
import com.velnoro.p3.playback.playon.PlayOnController
import com.velnoro.p3.playback.queue.PlaybackQueueController
import com.velnoro.mobilestreaming.playback.remote.RemotePlaybackController
import com.velnoro.p3.playback.previews.PlaybackFixtures
import com.velnoro.p3.playback.previews.PlaybackPreviews
import com.velnoro.p3.playback.previews.PlaybackSamples
import com.velnoro.player.ui.components.HttpClientWrapper
import com.velnoro.app.ui.screens.sources.SourcesViewModel
import com.velnoro.p3.ui.screens.sources.injection.AppleMusicViewModel
import com.velnoro.p3.ui.screens.sources.tidal.TidalSourcesViewModel
import com.velnoro.app.ui.shell.settings.SyncSettingsModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.module
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.domain.inbox.InboxFormat
import com.velnoro.p3.domain.onboarding.OnboardingController
import com.velnoro.p3.logging.AppLogger
import com.velnoro.tangle.platform.AppleMusicStorefrontApi
import com.velnoro.tangle.platform.PlatformMatchService
import com.velnoro.tangle.platform.PlatformSearchService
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
import com.velnoro.app.ui.screens.sources.SourcesViewModel6
import com.velnoro.app.ui.screens.sources.FilesSourceViewModel
import com.velnoro.app.ui.screens.sources.SourcesViewModel8
import com.velnoro.p3.ui.screens.sources.itunes.ITunesSourceViewModel
import com.velnoro.app.ui.screens.sources.musicservers.MusicServersViewModel
import com.velnoro.app.ui.shell.inbox.InboxViewModel
import com.velnoro.app.ui.shell.library.LibraryStateController
import com.velnoro.p3.wiring.BackgroundWiring
import com.velnoro.p3.wiring.FilterBinding
import com.velnoro.p3.wiring.SearchBinding
import com.velnoro.p3.data.filtering.FilterRepositoryImpl
import com.velnoro.p3.domain.capture.CaptureSearchService
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.filtering.LibraryFilterSource
import com.velnoro.p3.domain.session.SessionStore
import com.velnoro.p3.domain.tags.TagFilterRepository
import com.velnoro.p3.domain.repository.TrackRepository
import com.velnoro.p3.domain.sync.live.LiveSyncListener
import com.velnoro.p3.platform.search.SearchEngine
import com.velnoro.p3.platform.search.SearchSession
import com.velnoro.p3.platform.search.SearchRepository
import com.velnoro.p3.ui.components.filters.FilterCatalogFlows
import com.velnoro.p3.ui.components.filters.VisibleFilterColumns
import com.velnoro.p3.ui.components.filters.tags.TagColumns
import com.velnoro.p3.ui.components.tagdetails.TagDetailsStateHolder
import com.velnoro.p3.ui.filterstate.FilterStateHolder
import com.velnoro.p3.ui.screens.preview.PreviewViewModel
import com.velnoro.app.ui.screens.tracks.playlist.PlaylistViewModel
import com.velnoro.p3.ui.screens.universalsearch.UniversalSearchViewModel
import com.velnoro.p3.ui.tags.TagSuggestionCache
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import com.velnoro.app.ui.screens.tracks.playlist.PlaylistSelectionHolder
import com.velnoro.app.ui.shell.settings.IgnoredChangesViewModel
import com.velnoro.app.ui.shell.syncresolve.ChangeReviewOpener
import com.velnoro.app.ui.shell.syncresolve.SyncResolver
import com.velnoro.dedupe.ui.screens.settings.LibrarySettingsViewModel
import com.velnoro.dedupe.ui.screens.settings.StorageSettingsController
import com.velnoro.p3.data.preferences.PreferencesStore
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.combine.CombineEventCollector
import com.velnoro.p3.domain.combine.CombineRepository
import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceDeviceChecker
import com.velnoro.p3.domain.core.SourceDeviceSupport
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.filtering.FilterRepository
import com.velnoro.p3.domain.sync.review.ReviewRepository
import com.velnoro.p3.domain.sync.review.ReviewStore
import com.velnoro.p3.ui.menus.TagMenuController
import com.velnoro.p3.ui.screens.tags.TagListViewModel
import com.velnoro.p3.ui.screens.tracks.presets.FilterStateStore
import com.velnoro.p3.ui.screens.tracks.sidebar.SourceListViewModel
import com.velnoro.trackmatch.ui.shell.combine.CombineViewModel
import com.velnoro.p3.ui.support.SettingsEventBus
import com.velnoro.planner.ui.screens.graph.GraphViewModel
import com.velnoro.planner.ui.screens.graph.create
import com.velnoro.p3.ui.screens.mergedialog.SyncMergeViewModel
import com.velnoro.p3.app.signals.SyncSignals
import com.velnoro.p3.domain.core.SettingKeys
import com.velnoro.p3.domain.core.SourceObserver
import com.velnoro.p3.domain.merge.MergeSuggestionEngine
import com.velnoro.p3.domain.tracks.DomainRules
import com.velnoro.p3.domain.tracks.TrackSyncUseCase
import com.velnoro.p3.ui.busy.BusyState
import com.velnoro.p3.ui.highlight.HighlightToggle
import com.velnoro.p3.ui.screens.connect.SourceConnectViewModel
import com.velnoro.dedupe.ui.screens.settings.SettingsViewModel
import com.velnoro.p3.ui.screens.tags.TagsViewModel
import com.velnoro.app.ui.screens.tracks.TracksScreenDependencies
import com.velnoro.p3.ui.shell.storedemo.LabelPurchaseDemoViewModel
import com.velnoro.p3.ui.shell.storedemo.PlaylistPurchaseDemoViewModel
import com.velnoro.app.ui.shell.syncresolve.CombineSuggestionsController
import com.velnoro.app.settings.SyncIdleMonitor
import com.velnoro.p3.app.sleep.SleepPolicy
import com.velnoro.p3.domain.billing.BillingPolicy
import com.velnoro.p3.domain.sync.collection.CollectionProgressSource
import com.velnoro.p3.platform.auth.AuthCallbacks
import com.velnoro.tangle.platform.billing.BillingEventSource
import com.velnoro.tangle.platform.billing.BillingEvents
import com.velnoro.tangle.platform.billing.BillingService
import com.velnoro.p3.platform.opensubsonic.SignedInAccountsMonitor
import com.velnoro.p3.ui.shell.ShellFlagStore
import com.velnoro.p3.ui.shell.about.AboutViewModel
import com.velnoro.p3.ui.shell.accountswitch.AccountSwitchViewModel
import com.velnoro.p3.ui.shell.connection.ConnectionStateHolder
import com.velnoro.playlist.ui.shell.sharedplaylist.SharedPlaylistDialogViewModel
import com.velnoro.app.ui.shell.sidebar.ShellSidebarController
import com.velnoro.app.ui.shell.sidebar.SidebarController
import com.velnoro.app.ui.shell.sidebar.SidebarKeyResolver
import com.velnoro.app.ui.shell.sidebar.SidebarViewModel
import com.velnoro.app.ui.shell.sidebar.SidebarViewModel3
import com.velnoro.p3.domain.merge.MergeEngine
import com.velnoro.p3.domain.tracks.TrackQueryUseCase
import com.velnoro.tangle.platform.TrackMatchEngine
import com.velnoro.player.ui.components.Client
import com.velnoro.app.ui.screens.sources.DiscogsSourceViewModel
import com.velnoro.app.ui.screens.sources.FileSourceDependencies
import com.velnoro.app.ui.screens.sources.LiveSyncSourceViewModel
import com.velnoro.app.ui.screens.sources.RekordboxSourceViewModel
import com.velnoro.app.ui.screens.sources.SourcesOverviewViewModel
import com.velnoro.app.ui.screens.sources.SpotifyCsvSourceViewModel
import com.velnoro.app.ui.screens.sources.SpotifySourceViewModel
import com.velnoro.app.ui.screens.sources.YouTubeSourceViewModel
import com.velnoro.app.ui.shell.sidebar.SidebarSelectionViewModel
import org.koin.core.module.Module

/*
 * AppFactories builds the Koin module and the factory functions for the app's
 * sync, playback, background and settings services.
 */
private const val APP_SCOPE_QUALIFIER = "AppScope"

/**
 * Besides appModule it holds no state of its own; every builder below is private and is reached
 * only through the definitions that registerAppDefinitions adds.
 */
object AppFactories {

    /**
     * Initialised when AppFactories is first accessed. Koin's module builder runs its block right
     * away, so all definitions are recorded then, but no instance is constructed until a lookup
     * asks for one.
     */
    val appModule = module {
        // Passes the Module being built as the target, so every registration lands in this one
        // module.
        registerAppDefinitions(this)
    }

    // True while either sync source reports activity; false without the service.
    private fun observeSyncActive(scope: Scope): Flow<Boolean> {
        // getOrNull returns null when BackgroundSyncService is not registered. The fallback
        // flowOf(false) emits a single false and completes, so consumers never see true in that
        // case.
        val backgroundSyncService = scope.getOrNull<BackgroundSyncService>() ?: return flowOf(false)
        // combine waits until both flows have emitted once, then re-emits whenever either side
        // emits. distinctUntilChanged drops repeats: with running=true, enqueued going from false
        // to true still yields true, so true is passed on once, not twice.
        return combine(
            backgroundSyncService.syncEntries().anySyncEntryAlt(),
            backgroundSyncService.syncEnqueued(),
        ) { running, enqueued ->
            running || enqueued
        }.distinctUntilChanged()
    }

    // Derived from the service's collection sync entries; false without the service.
    private fun observeSyncStatus(scope: Scope): Flow<Boolean> {
        // Uses the same absent-service fallback as observeSyncActive.
        val backgroundSyncService = scope.getOrNull<BackgroundSyncService>() ?: return flowOf(false)
        // collectionSyncEntries() can return null, and the safe-call chain falls back to a
        // constant false when any step yields null. Otherwise only changes of the derived Boolean
        // are passed on to the collector.
        return backgroundSyncService.collectionSyncEntries()?.anySyncEntry()?.distinctUntilChanged() ?: flowOf(false)
    }

    /**
     * Each argument is resolved by the type of its constructor parameter. A required type that is
     * not registered makes get throw, so this builder fails when it is first run. Because the
     * definition is a single, that happens once.
     */
    private fun createTidalLibrarySource(scope: Scope, params: ParametersHolder): TidalSourcesViewModel = TidalSourcesViewModel(
        tidalAuth = scope.get(),
        tidalClient = scope.get(),
        preferences = scope.get(),
        tagFetcher = scope.get(),
        backgroundSync = scope.get(),
        sourceRepository = scope.get(),
        analytics = scope.get(),
        tagObserver = scope.get(),
    )

    /**
     * Built the same way as the Tidal view model: eight required lookups, run once because the
     * definition is a single.
     */
    private fun createAppleMusicSources(scope: Scope, params: ParametersHolder): AppleMusicViewModel = AppleMusicViewModel(
        appleMusicAuth = scope.get(),
        appleMusicApi = scope.get(),
        preferences = scope.get(),
        tagRepository = scope.get(),
        syncService = scope.get(),
        sourceRepository = scope.get(),
        analytics = scope.get(),
        tagObserver = scope.get(),
    )

    /**
     * Makes no lookups in the scope. Its only input is ClockTimeMillisRef, so it can be built
     * without any other definition being registered.
     */
    private fun createRemoteControl(scope: Scope, params: ParametersHolder): RemotePlaybackController = RemotePlaybackController(
        nowMillis = ClockTimeMillisRef,
    )

    /**
     * Eleven dependencies come from the scope. playbackCardsEnabled is computed here by calling
     * playbackFeatureFlag() on the FeatureFlags instance at the moment of construction.
     */
    private fun createPlaybackManager(scope: Scope, params: ParametersHolder): PlayerViewModel = PlayerViewModel(
        playbackController = scope.get(),
        feedbackReporter = scope.get(),
        analytics = scope.get(),
        trackAnalyzer = scope.get(),
        preferences = scope.get(),
        playbackEvents = scope.get(),
        trackSyncer = scope.get(),
        metadataSyncer = scope.get(),
        remoteBridge = scope.get(),
        streamResolver = scope.get(),
        browserSession = scope.get(),
        playbackCardsEnabled = scope.get<FeatureFlags>().playbackFeatureFlag(),
    )

    /**
     * Gets its own CoroutineScope rather than "AppScope". SupervisorJob keeps one failed child
     * from cancelling its siblings, and Main.immediate runs work inline when the caller is already
     * on the main thread. playerViewModel resolves to the PlayerViewModel single, so the queue
     * drives the same player that other consumers see. autoPlayOnModifyEnabled reads the same
     * playbackFeatureFlag() call that the player builder uses.
     */
    private fun createPlaybackQueue(scope: Scope, params: ParametersHolder): PlaybackQueueController = PlaybackQueueController(
        playerViewModel = scope.get(),
        tagRepository = scope.get(),
        playbackPreferences = scope.get(),
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
        autoPlayOnModifyEnabled = scope.get<FeatureFlags>().playbackFeatureFlag(),
    )

    /**
     * Registered under the Client type, so any lookup of Client yields this wrapper around the
     * single dependency resolved here.
     */
    private fun createHttpClientWrapper(scope: Scope, params: ParametersHolder): HttpClientWrapper = HttpClientWrapper(scope.get())

    /**
     * Receives the PlayerViewModel and PlaybackQueueController singles, so it shares their state.
     * Its own CoroutineScope is created here with the same supervisor and main-immediate setup as
     * the queue's scope.
     */
    private fun createPlaybackService(scope: Scope, params: ParametersHolder): PlayOnController = PlayOnController(
        client = scope.get(),
        connectivityMonitor = scope.get(),
        playerViewModel = scope.get(),
        playbackQueueController = scope.get(),
        tagRepository = scope.get(),
        feedbackSink = scope.get(),
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
        logger = scope.get(),
    )

    /**
     * Runs on the scope qualified by APP_SCOPE_QUALIFIER. bandcampDownloads is the only optional
     * input and is null when that type is not registered; any other missing type makes
     * construction throw.
     */
    private fun createBackgroundSyncWorker(scope: Scope, params: ParametersHolder): BackgroundStateMonitor = BackgroundStateMonitor(
        appState = scope.get(),
        syncService = scope.get(),
        collectionSyncStatus = scope.get(),
        collectionSyncState = scope.get(),
        libraryState = scope.get(),
        analytics = scope.get(),
        featureFlags = scope.get(),
        scope = scope.get(named(APP_SCOPE_QUALIFIER)),
        playbackQueue = scope.get(),
        remotePlayback = scope.get(),
        bandcampDownloads = scope.getOrNull(),
    )

    /**
     * BackgroundCondition is optional, so FeedbackPrompt receives null when no definition for it
     * exists.
     */
    private fun createBackgroundJobRunner(scope: Scope, params: ParametersHolder): FeedbackPrompt = FeedbackPrompt(scope.getOrNull<BackgroundCondition>())

    /**
     * Two inputs degrade instead of failing. playbackStatus becomes null when BackgroundCondition
     * is missing. events becomes emptyFlow(), which completes without emitting, when
     * BackgroundSyncService is missing. feedback remains required.
     */
    private fun createSyncStatusMonitor(scope: Scope, params: ParametersHolder): FeedbackSender = FeedbackSender(
        feedback = scope.get(),
        playbackStatus = scope.getOrNull<BackgroundCondition>(),
        events = scope.getOrNull<BackgroundSyncService>()?.activeJobStates() ?: emptyFlow(),
        scope = scope.get(named(APP_SCOPE_QUALIFIER)),
    )

    /**
     * All eight inputs are required. clock is injected from the scope rather than read directly,
     * and the model's work runs on the shared app scope.
     */
    private fun createSyncSettingsModel(scope: Scope, params: ParametersHolder): SyncSettingsModel = SyncSettingsModel(
        liveSyncSource = scope.get(),
        liveSyncFeed = scope.get(),
        liveSyncScheduler = scope.get(),
        backgroundSync = scope.get(),
        tagRepository = scope.get(),
        sourceInfoRepository = scope.get(),
        clock = scope.get(),
        scope = scope.get(named(APP_SCOPE_QUALIFIER)),
    )

    /**
     * Has no dependencies, and the single keeps one instance of it.
     */
    private fun createPlaybackSamples(scope: Scope, params: ParametersHolder): PlaybackSamples = PlaybackSamples()

    /**
     * Has no dependencies, like PlaybackSamples.
     */
    private fun createPlaybackPreviews(scope: Scope, params: ParametersHolder): PlaybackPreviews = PlaybackPreviews()

    private fun createPlaybackFixtures(scope: Scope, params: ParametersHolder): PlaybackFixtures = PlaybackFixtures()

    /**
     * Makes ten required lookups and four optional ones. The getOrNull inputs (downloadsSession,
     * syncTrigger, collectionSyncer, statsService) are null when their types are not registered;
     * the rest throw if they are missing.
     */
    private fun createSourcesOverviewViewModel(scope: Scope, params: ParametersHolder): SourcesViewModel = SourcesViewModel(
        sourceRepository = scope.get(),
        platformSession = scope.get(),
        bandcampProvider = scope.get(),
        syncService = scope.get(),
        analytics = scope.get(),
        preferences = scope.get(),
        connector = scope.get(),
        features = scope.get(),
        accountClient = scope.get(),
        sourceObserver = scope.get(),
        downloadsSession = scope.getOrNull(),
        syncTrigger = scope.getOrNull(),
        collectionSyncer = scope.getOrNull(),
        statsService = scope.getOrNull(),
    )

    /**
     * Builds a SourcesViewModel from SoundCloud source and account inputs. Because it is bound at
     * the plain SourcesViewModel definition, an unqualified SourcesViewModel lookup, such as the
     * one for SidebarViewModel3's sourcesViewModel, returns this instance.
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

    /**
     * Registered as a single, so refreshSpotifySource and every other lookup of
     * SpotifySourceViewModel reach this same instance.
     */
    private fun spotifySourceViewModel(scope: Scope, holder: ParametersHolder): SpotifySourceViewModel = SpotifySourceViewModel(
        spotifyAuth = scope.get(),
        spotifyApi = scope.get(),
        preferences = scope.get(),
        tagRepository = scope.get(),
        backgroundSync = scope.get(),
        sourceRepository = scope.get(),
        analytics = scope.get(),
        sourceObserver = scope.get(),
    )

    /**
     * Most inputs are resolved immediately. readOptions() is called once at construction.
     * SyncKeyLookup, WriteTransactionRunner and PlaylistOrderer are created inline and are not
     * registered, so no other definition shares them.
     */
    private fun sourceInstanceController(scope: Scope, holder: ParametersHolder): StressViewModel {
        // Resolved eagerly and handed only to SyncKeyLookup.
        val sourceInstanceDao: SourceInstanceDao = scope.get()
        // The lambdas for reconnectMockSpotify, resetMergeSetup and rowSyncKeysProvider capture
        // scope and resolve their targets only when invoked, so SpotifySourceViewModel,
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
     * Fetches SpotifySourceViewModel from the scope on each call; whether that returns a shared
     * instance or a new one depends on how that type is registered.
     */
    private fun refreshSpotifySource(scope: Scope) = scope.get<SpotifySourceViewModel>().reconnect()

    /**
     * Looks up OnboardingController at call time and resets it with restoredFromState = false. The
     * completion callback only calls noOp, so nothing further happens when the reset completes.
     */
    private fun resetOnboardingState(scope: Scope) =
        scope.get<OnboardingController>().reset(restoredFromState = false) { noOp() }

    /**
     * Reads the current value of syncStates() once, so the result is a snapshot at call time and
     * later changes are not tracked. The cast throws ClassCastException if that value is not a
     * Map, and an empty map yields an empty collection.
     */
    private fun syncingSourceIds(scope: Scope): Collection<*> =
        (scope.get<BackgroundSyncService>().syncStates().value as Map<*, *>).keys

    /**
     * Eight required inputs, in the same shape as the Spotify builder but with YouTube account and
     * channel sources.
     */
    private fun youTubeSourceViewModel(scope: Scope, holder: ParametersHolder): YouTubeSourceViewModel =
        YouTubeSourceViewModel(
            youTubeAccount = scope.get(),
            youTubeChannels = scope.get(),
            preferences = scope.get(),
            tagRepository = scope.get(),
            syncService = scope.get(),
            sourceRepository = scope.get(),
            analytics = scope.get(),
            sourceObserver = scope.get(),
        )

    /**
     * Seven required inputs, including rekordboxLoader. It is bound under the
     * RekordboxSourceViewModel type.
     */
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

    /**
     * Seven required inputs. libraryReader and libraryAccess are resolved by the types of their
     * constructor parameters.
     */
    private fun itunesSourceViewModel(scope: Scope, holder: ParametersHolder): ITunesSourceViewModel =
        ITunesSourceViewModel(
            tagRepository = scope.get(),
            syncService = scope.get(),
            sourceRepository = scope.get(),
            analytics = scope.get(),
            libraryReader = scope.get(),
            libraryAccess = scope.get(),
            settingsStore = scope.get(),
        )

    /**
     * This builder takes a syncService and does not take a syncOrchestrator or preferences.
     */
    private fun liveSyncSourceViewModel(scope: Scope, holder: ParametersHolder): FilesSourceViewModel =
        FilesSourceViewModel(
            repository = scope.get(),
            tagResolver = scope.get(),
            syncService = scope.get(),
            analytics = scope.get(),
            liveSyncSource = scope.get(),
            liveSyncController = scope.get(),
        )

    /**
     * Seven required inputs. Unlike most source builders, it takes no sourceRepository or
     * sourceObserver.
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

    /**
     * Six required inputs. flags is resolved as a whole object here and is not read until the view
     * model uses it.
     */
    private fun spotifyCsvSourceViewModel(scope: Scope, holder: ParametersHolder): SpotifyCsvSourceViewModel =
        SpotifyCsvSourceViewModel(
            sourceRepository = scope.get(),
            platformRepository = scope.get(),
            syncService = scope.get(),
            spotifyCsvImporter = scope.get(),
            analytics = scope.get(),
            flags = scope.get(),
        )

    /**
     * networkAvailable is computed here by calling myServersEnabled() on FeatureFlags. The other
     * seven inputs are plain lookups.
     */
    private fun openSubsonicSourceViewModel(scope: Scope, holder: ParametersHolder): MusicServersViewModel =
        MusicServersViewModel(
            openSubsonicRepository = scope.get(),
            openSubsonicAccountStore = scope.get(),
            sourceRepository = scope.get(),
            trackRepository = scope.get(),
            syncService = scope.get(),
            settingsStore = scope.get(),
            networkAvailable = scope.get<FeatureFlags>().myServersEnabled(),
            signInService = scope.get(),
        )

    /**
     * Resolves InboxFormat and FeedbackSink into locals first and passes them as the two
     * repositories.
     */
    private fun inboxViewModel(scope: Scope, holder: ParametersHolder): InboxViewModel {
        val format: InboxFormat = scope.get()
        val feedbackSink: FeedbackSink = scope.get()
        // The literal "AppScope" matches APP_SCOPE_QUALIFIER, so this is the same scope the other
        // app-scoped builders use. Each of the three FeatureFlags values comes from a separate
        // lookup and call at construction.
        return InboxViewModel(
            inboxRepository = format,
            feedbackRepository = feedbackSink,
            scope = scope.get<CoroutineScope>(named("AppScope")),
            followFlag = scope.get<FeatureFlags>().exportMaxItems(),
            enabledFlag = scope.get<FeatureFlags>().exportMaxSnippetLines(),
            flow = scope.get<FeatureFlags>().includeBundleMetadata(),
        )
    }

    /**
     * Needs only analytics.
     */
    private fun appInfoViewModel(scope: Scope, holder: ParametersHolder): StateHolder = StateHolder(
        analytics = scope.get(),
    )

    /**
     * Wraps the OnboardingController single, which is the same instance that resetOnboardingState
     * resets.
     */
    private fun onboardingViewModel(scope: Scope, holder: ParametersHolder): OnboardingStateHolder =
        OnboardingStateHolder(onboardingController = scope.get())

    /**
     * Takes a single required input.
     */
    private fun syncStatusViewModel(scope: Scope, holder: ParametersHolder): SyncStateHolder =
        SyncStateHolder(rowSyncService = scope.get())

    /**
     * service is optional and null when it is not registered; collectionSync and progressSource
     * are required. The result is a single that SidebarViewModel looks up by type.
     */
    private fun libraryViewModel(scope: Scope, holder: ParametersHolder): LibraryStateController =
        LibraryStateController(
            collectionSync = scope.get(),
            progressSource = scope.get(),
            service = scope.getOrNull(),
            scope = scope.get<CoroutineScope>(named("AppScope")),
        )

    /**
     * Hands PlatformMatchService seven platform services in a fixed list order, along with a cache
     * store, a logger and a cache writer. The cache policy comes from defaultMatchCachePolicy()
     * rather than from the scope. The result is bound under the TrackMatchEngine type.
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

    /**
     * Registered as a factory, so every lookup of SearchController builds a new instance.
     */
    private fun trackMatchUseCase(scope: Scope, holder: ParametersHolder): SearchController =
        SearchController(
            platform = scope.get<PlatformMatchService>(),
            analytics = scope.get(),
        )

    /**
     * Because SearchController is a factory, library and detailsLibrary receive two distinct
     * instances even though they come from the same lookup type. playlistManager is the
     * PlayerViewModel single.
     */
    private fun searchBarViewModel(scope: Scope, holder: ParametersHolder): TrackMatchHandler =
        TrackMatchHandler(
            trackRepository = scope.get(),
            library = scope.get<SearchController>(),
            playlistManager = scope.get<PlayerViewModel>(),
            searchService = scope.get<PlatformSearchService>(),
            trackMatcher = scope.get<TrackMatcher>(),
            detailsLibrary = scope.get<SearchController>(),
        )

    /**
     * Asks the SearchEngine for a session. The definition is a single, so session() is called once
     * and that one session is shared.
     */
    private fun provideSearchSession(scope: Scope, holder: ParametersHolder): SearchSession =
        scope.get<SearchEngine>().session()

    /**
     * Nine positional lookups, each resolved by the type of the constructor parameter in that
     * position, so adding or retyping parameters changes what is resolved. As a factory it is
     * rebuilt on every lookup.
     */
    private fun provideSearchViewModel(scope: Scope, holder: ParametersHolder): UniversalSearchViewModel =
        UniversalSearchViewModel(
            scope.get(), scope.get(), scope.get(),
            scope.get(), scope.get(), scope.get(),
            scope.get(), scope.get(), scope.get(),
        )

    /**
     * Three positional lookups. As a factory, each lookup gets a fresh instance.
     */
    private fun provideSearchScreen(scope: Scope, holder: ParametersHolder): PreviewViewModel =
        PreviewViewModel(scope.get(), scope.get(), scope.get())

    /**
     * Five required inputs and a last input that is null when its type is not registered.
     */
    private fun provideSearchRepository(scope: Scope, holder: ParametersHolder): SearchRepository =
        SearchRepository(
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.getOrNull(),
        )

    /**
     * Four positional lookups. As a factory, each consumer, TrackMatchHandler included, gets its
     * own instance.
     */
    private fun provideSearchProvider(scope: Scope, holder: ParametersHolder): TrackMatcher =
        TrackMatcher(
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
        )

    /**
     * Three positional lookups, rebuilt on every lookup.
     */
    private fun provideCaptureController(scope: Scope, holder: ParametersHolder): CaptureSearchService =
        CaptureSearchService(scope.get(), scope.get(), scope.get())

    /**
     * Constructs FilterRepositoryImpl but exposes it only as LibraryFilterSource.
     */
    private fun provideFilteringRepository(scope: Scope, holder: ParametersHolder): LibraryFilterSource =
        FilterRepositoryImpl(
            scope.get(), scope.get(), scope.get(),
            scope.get(), scope.get(),
        )

    /**
     * Takes a single required input.
     */
    private fun provideFilterController(scope: Scope, holder: ParametersHolder): FilterCatalogFlows =
        FilterCatalogFlows(scope.get())

    /**
     * Returns the VisibleFilterColumns object itself instead of constructing anything, so the
     * definition only exposes that object for injection.
     */
    private fun provideDefaultFilter(scope: Scope, holder: ParametersHolder): VisibleFilterColumns =
        VisibleFilterColumns

    // The column set is looked up through the VisibleFilterColumns binding.
    private fun provideTracksFilterState(scope: Scope, holder: ParametersHolder): FilterStateHolder =
        FilterStateHolder(
            scope.get(), scope.get<VisibleFilterColumns>(), "tracks", scope.get(),
        )

    /**
     * Uses TagColumns and the "tags" key where the tracks holder uses VisibleFilterColumns and
     * "tracks". It is registered under the "TagFilterViewModel" qualifier, so only qualified
     * lookups get it, and unqualified FilterStateHolder lookups get the tracks holder.
     */
    private fun provideTagsFilterState(scope: Scope, holder: ParametersHolder): FilterStateHolder =
        FilterStateHolder(
            scope.get(), TagColumns, "tags", scope.get(),
        )

    /**
     * Three positional lookups resolved by the types of the constructor parameters.
     */
    private fun provideSourceState(scope: Scope, holder: ParametersHolder): FilterBinding =
        FilterBinding(scope.get(), scope.get(), scope.get())

    /**
     * Five positional lookups resolved by the types of the constructor parameters.
     */
    private fun provideSourceBrowser(scope: Scope, holder: ParametersHolder): SearchBinding =
        SearchBinding(
            scope.get(), scope.get(),
            scope.get(), scope.get(),
            scope.get(),
        )

    /**
     * Eleven positional lookups, each matched by the type of the constructor parameter in its
     * position.
     */
    private fun provideSourceController(scope: Scope, holder: ParametersHolder): BackgroundWiring =
        BackgroundWiring(
            scope.get(), scope.get(), scope.get(),
            scope.get(), scope.get(), scope.get(),
            scope.get(), scope.get(), scope.get(),
            scope.get(), scope.get(),
        )

    /**
     * The second argument is the app scope; the other three are positional lookups by type. As a
     * factory, each lookup builds a new holder that runs on the shared scope.
     */
    private fun provideAppSyncState(scope: Scope, holder: ParametersHolder): TagDetailsStateHolder =
        TagDetailsStateHolder(
            scope.get(),
            scope.get<CoroutineScope>(named("AppScope")),
            scope.get(),
            scope.get(),
        )

    /**
     * Each of these three builders takes one positional dependency and is kept as a single.
     */
    private fun provideTrackRepository(scope: Scope, holder: ParametersHolder): TrackRepository =
        TrackRepository(scope.get())

    private fun provideSessionStore(scope: Scope, holder: ParametersHolder): SessionStore =
        SessionStore(scope.get())

    private fun provideTagFilterRepository(scope: Scope, holder: ParametersHolder): TagFilterRepository =
        TagFilterRepository(scope.get())

    /**
     * Gets a private CoroutineScope on Dispatchers.Default instead of the app scope.
     * BackgroundSyncService and LiveSyncListener are requested by explicit type, and both are
     * required.
     */
    private fun providePlaylistViewModel(scope: Scope, holder: ParametersHolder): PlaylistViewModel =
        PlaylistViewModel(
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            CoroutineScope(SupervisorJob() + Dispatchers.Default),
            scope.get<BackgroundSyncService>(),
            scope.get<LiveSyncListener>(),
        )

    /**
     * Starts empty. Koin keys definitions by class, not by type arguments, so this
     * MutableStateFlow<*> single is the one instance that both the sidebar selection state and the
     * tag suggestion cache receive when they ask for MutableStateFlow<List<Tag>>.
     */
    private fun createEmptyListState(scope: Scope, holder: ParametersHolder): MutableStateFlow<List<Tag>> =
        MutableStateFlow(emptyList())

    /**
     * Maps the shared tag-list flow through TrackTagsFlow into a StateFlow. SharingStarted.Eagerly
     * starts collection immediately on "SidebarSelectionScope", and the StateFlow holds emptyMap()
     * until the first mapped value arrives.
     */
    private fun createSidebarSelectionState(scope: Scope, holder: ParametersHolder): StateFlow<Map<String, List<Tag>>> {
        // This is the same instance that createEmptyListState produces, so writes made to it
        // elsewhere flow into this mapping.
        val source = scope.get<MutableStateFlow<List<Tag>>>()
        return TrackTagsFlow(source)
            .stateIn(
                scope.get(named("SidebarSelectionScope")),
                kotlinx.coroutines.flow.SharingStarted.Eagerly,
                emptyMap(),
            )
    }

    /**
     * Backs the "SiblingTagsScope" qualifier. It has its own SupervisorJob, so cancelling this
     * scope leaves the sidebar scope running.
     */
    private fun createDefaultCoroutineScope(scope: Scope, holder: ParametersHolder): CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Built the same way as the default scope but bound to "SidebarSelectionScope", giving a
     * separate scope object with its own job.
     */
    private fun createBackgroundCoroutineScope(scope: Scope, holder: ParametersHolder): CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Keys have the form "<source type>:<source id>:<tag id>".
    private fun findTagByKey(flow: MutableStateFlow<List<Tag>>, key: String): Tag? =
        flow.value.firstOrNull { tag ->
            tag.source.source.type.name + ":" + tag.source.source.id + ":" + tag.id == key
        }

    /**
     * Has side effects beyond construction: it launches a collector and starts the cache observing
     * before returning. Because it is registered as a single, both happen once, on the first
     * lookup of TagSuggestionCache.
     */
    private fun provideSiblingTagsViewModel(scope: Scope, holder: ParametersHolder): TagSuggestionCache {
        // The shared tag-list flow; the collector and the lookup lambda both read this same
        // instance.
        val selectedSingleTag = scope.get<MutableStateFlow<List<Tag>>>()
        // launch returns at once. The collector runs concurrently on Dispatchers.Default for as
        // long as "SiblingTagsScope" is active.
        scope.get<CoroutineScope>(named("SiblingTagsScope")).launch {
            RankedTagsCollector(scope, selectedSingleTag).collect()
        }
        // tagLookup reads the flow's value at call time, so it always sees the latest list. Keys
        // are matched as whole strings: a tag with id 42 from a source of type named A with id 3
        // matches only "A:3:42". An empty list or no match gives null.
        val cache = TagSuggestionCache(
            tagRepository = scope.get(),
            scope = scope.get(named("SiblingTagsScope")),
            tagLookup = { key -> findTagByKey(selectedSingleTag, key) },
        )
        // Called before the instance is returned, so the first consumer already receives a cache
        // that is observing.
        cache.startObserving()
        return cache
    }

    /**
     * Runs on "SidebarSelectionScope", the same scope used by the sidebar selection state.
     */
    private fun provideSidebarSelection(scope: Scope, holder: ParametersHolder): SourceListViewModel =
        SourceListViewModel(
            repository = scope.get<SourceRepository>(),
            scope = scope.get(named("SidebarSelectionScope")),
        )

    /**
     * playlistsBySource is the eagerly shared StateFlow from createSidebarSelectionState, resolved
     * through its "PlaylistsBySourceState" qualifier.
     */
    private fun providePlaylistsBySource(scope: Scope, holder: ParametersHolder): PlaylistSelectionHolder =
        PlaylistSelectionHolder(
            playlistsBySource = scope.get(named("PlaylistsBySourceState")),
            analytics = scope.get(),
        )

    /**
     * Has no dependencies; one store is shared by every consumer of FilterStateStore.
     */
    private fun provideTrackBrowseState(scope: Scope, holder: ParametersHolder): FilterStateStore =
        FilterStateStore()

    /**
     * The unqualified FilterStateHolder resolves to the "tracks" holder. tagCatalog is a new empty
     * MutableStateFlow owned only by this instance, and appScope is a private Default-dispatcher
     * scope. Five inputs are optional and null when unregistered; the rest throw if they are
     * missing.
     */
    private fun provideTracksViewModel(scope: Scope, holder: ParametersHolder): TrackListViewModel =
        TrackListViewModel(
            trackRepository = scope.get<TrackRepository>(),
            tagRepository = scope.get<FilterStateHolder>(),
            filterSetRepository = scope.get<TagRepository>(),
            tagCatalog = MutableStateFlow<Map<String, List<Int>>>(emptyMap()),
            filterRepository = scope.get<FilterRepository>(),
            preferencesStore = scope.get<PreferencesStore>(),
            tagSuggestionCache = scope.get<TagSuggestionCache>(),
            sources = scope.get<SourceRepository>(),
            analytics = scope.get(),
            appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
            sourceListViewModel = scope.get<SourceListViewModel>(),
            playlistsBySource = scope.get<PlaylistSelectionHolder>(),
            filterStates = scope.get<FilterStateStore>(),
            preferencesRepo = scope.getOrNull(),
            playlistViewModel = scope.get(),
            captureStore = scope.get(),
            captureManager = scope.get(),
            featureFlags = scope.get(),
            sourceObserver = scope.get(),
            backgroundSyncService = scope.getOrNull(),
            captureQueue = scope.get(),
            captureSearch = scope.get(),
            serverEnvironmentSource = scope.getOrNull(),
            captureRecorder = scope.getOrNull(),
            feedbackSink = scope.getOrNull(),
        )

    /**
     * filterStateHolder is resolved with the "TagFilterViewModel" qualifier, which gives the
     * holder built with TagColumns and the "tags" key.
     */
    private fun provideTagFilterViewModel(scope: Scope, holder: ParametersHolder): TagListViewModel =
        TagListViewModel(
            tagFilterRepository = scope.get(),
            filterStateHolder = scope.get(named("TagFilterViewModel")),
            tagRepository = scope.get<TagRepository>(),
            preferencesStore = scope.get(),
            analyticsTracker = scope.get(),
            sourceObserver = scope.get(),
        )

    /**
     * accountSession is produced by passing the TagRepository to create(). filterConverter is the
     * unqualified "tracks" FilterStateHolder, and preferencesRepository is optional.
     */
    private fun provideGraphViewModel(scope: Scope, holder: ParametersHolder): GraphViewModel =
        GraphViewModel(
            trackRepository = scope.get<TagRepository>(),
            filterConverter = scope.get<FilterStateHolder>(),
            trackQuery = scope.get(),
            sourceRepository = scope.get<SourceRepository>(),
            analyticsTracker = scope.get(),
            preferencesRepository = scope.getOrNull(),
            accountSession = create(scope.get<TagRepository>()),
            filterState = scope.get(),
            playlistState = scope.get(),
            trackListStore = scope.get(),
            settingsRepository = scope.get(),
        )

    /**
     * This is the single that resetOnboardingState later resets. All five of its inputs are
     * required.
     */
    private fun provideOnboardingUseCase(scope: Scope, holder: ParametersHolder): OnboardingController =
        OnboardingController(
            repository = scope.get<PreferencesRepository>(),
            flags = scope.get(),
            analytics = scope.get(),
            crash = scope.get(),
            trackDao = scope.get(),
        )

    /**
     * Has no dependencies; one bus is shared by all of its consumers.
     */
    private fun provideInitialState(scope: Scope, holder: ParametersHolder): SettingsEventBus =
        SettingsEventBus()

    /**
     * All five inputs are required, and preferences is requested explicitly as
     * PreferencesRepository.
     */
    private fun provideSettingsViewModel(scope: Scope, holder: ParametersHolder): StorageSettingsController =
        StorageSettingsController(
            preferences = scope.get<PreferencesRepository>(),
            restoreRepository = scope.get(),
            analytics = scope.get(),
            audioCache = scope.get(),
            dataEraser = scope.get(),
        )

    /**
     * Reading SyncResolver's busy property forces the SyncResolver single to be built first if it
     * does not exist yet, and building it subscribes to observeSyncActive. audioVerdictSource is
     * optional.
     */
    private fun provideMergeSettingsViewModel(scope: Scope, holder: ParametersHolder): LibrarySettingsViewModel =
        LibrarySettingsViewModel(
            trackRepository = scope.get<TagRepository>(),
            confidenceCalculator = scope.get(),
            suggestionRepository = scope.get(),
            preferences = scope.get(),
            appConfig = scope.get<PlayerViewModel>(),
            feedbackSink = scope.get(),
            undoRepository = scope.get(),
            analytics = scope.get(),
            libraryStatusSource = scope.get(),
            audioVerdictSource = scope.getOrNull(),
            scanningSource = scope.get<SyncResolver>().busy,
        )

    /**
     * As a factory, each lookup builds a new view model over the CombineRepository and
     * ReviewStore.
     */
    private fun provideReviewViewModel(scope: Scope, holder: ParametersHolder): SyncMergeViewModel =
        SyncMergeViewModel(
            preferences = scope.get(),
            analytics = scope.get(),
            changeCombiner = scope.get<CombineRepository>(),
            reviewPolicy = scope.get<ReviewStore>(),
        )

    /**
     * Takes one required input, the ReviewRepository.
     */
    private fun provideSyncSettingsViewModel(scope: Scope, holder: ParametersHolder): IgnoredChangesViewModel =
        IgnoredChangesViewModel(reviewRepository = scope.get<ReviewRepository>())

    // True when the device fully supports the given source.
    private fun isSourceSupported(source: Source): Boolean =
        SourceDeviceChecker.checkDevice(source) == SourceDeviceSupport.SUPPORTED

    /**
     * Requires BackgroundSyncService and reads two of its members at construction. Unlike
     * observeSyncActive, this lookup throws if the service is missing. The opener runs on its own
     * Default-dispatcher scope, and isSourceSupported is passed as a lambda, so each check calls
     * SourceDeviceChecker with the given source.
     */
    private fun provideSyncResolveViewModel(scope: Scope, holder: ParametersHolder): ChangeReviewOpener =
        ChangeReviewOpener(
            reviewRepository = scope.get<ReviewRepository>(),
            pushFlushedSignal = scope.get<BackgroundSyncService>().pushFlushedSignal,
            failureBus = scope.get<BackgroundSyncService>().failureBus,
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
            isSourceSupported = { source -> isSourceSupported(source) },
        )

    /**
     * As a factory, it gives CombineViewModel its own menu controller, separate from those of
     * other consumers.
     */
    private fun provideContextMenuState(scope: Scope, holder: ParametersHolder): TagMenuController =
        TagMenuController(
            trackRepository = scope.get<TagRepository>(),
            tagsStore = scope.get(),
        )

    /**
     * onLinkChosen is a bound reference: CombineEventCollector is resolved now, and that
     * instance's onCombined is called each time a link is chosen. menuState and matchDialog are
     * new instances because both types are factories.
     */
    private fun provideCombineViewModel(scope: Scope, holder: ParametersHolder): CombineViewModel =
        CombineViewModel(
            combineRepository = scope.get(),
            platformSearch = scope.get(),
            tagRepository = scope.get<TagRepository>(),
            menuState = scope.get<TagMenuController>(),
            matchDialog = scope.get<TrackMatchHandler>(),
            syncService = scope.get(),
            preferences = scope.get(),
            feedbackSink = scope.get(),
            features = scope.get(),
            scope = scope.get(named("AppScope")),
            onLinkChosen = scope.get<CombineEventCollector>()::onCombined,
        )

    /**
     * Written as a Scope extension, so each bare get() resolves against the receiver scope.
     * rankedTagsFlow observes the TickInterval setting key through SourceObserver. enabledFlow is
     * the collection-sync flag from observeSyncStatus, which stays false without
     * BackgroundSyncService.
     */
    private fun Scope.createSyncResolveStore(params: org.koin.core.parameter.ParametersHolder): CombineSuggestionsController = CombineSuggestionsController(
        tagRepository = get(),
        mergeService = get(),
        menuActions = get(),
        feedbackController = get(),
        pairService = get(),
        sidebarActions = get(),
        scope = get<CoroutineScope>(named("AppScope")),
        dispatcher = Dispatchers.Default,
        rankedTagsFlow = get<SourceObserver>()
            .observe(SettingKeys.TickInterval.key()),
        enabledFlow = observeSyncStatus(this)
    )

    /**
     * Six required inputs; the result is bound under the MergeEngine type.
     */
    private fun Scope.createMergeEngine(params: org.koin.core.parameter.ParametersHolder): MergeSuggestionEngine =
        MergeSuggestionEngine(
            ruleSource = get(),
            mergeDao = get(),
            srcDao = get(),
            manualSplitStore = get(),
            tagRepo = get(),
            feedbackSink = get()
        )

    /**
     * restoringFlow is the combined running-or-enqueued flag from observeSyncActive, and
     * readModeFlow comes from SyncSignals.syncFinished(). The work runs on the app scope with
     * Dispatchers.Default.
     */
    private fun Scope.createMergeResolveViewModel(params: org.koin.core.parameter.ParametersHolder): SyncResolver = SyncResolver(
        merger = get(),
        readModeFlow = get<SyncSignals>().syncFinished(),
        restoringFlow = observeSyncActive(this),
        scope = get<CoroutineScope>(org.koin.core.qualifier.named("AppScope")),
        dispatcher = kotlinx.coroutines.Dispatchers.Default,
        // optional binding: null when not registered
        resolver = getOrNull(),
    )

    /**
     * Creates one shared BusyState; HighlightToggle receives this same instance.
     */
    private fun Scope.createPanelState(params: org.koin.core.parameter.ParametersHolder) = BusyState()

    /**
     * busy resolves to the BusyState single, so the toggle and every other BusyState user observe
     * the same state.
     */
    private fun Scope.createPanelController(params: org.koin.core.parameter.ParametersHolder) =
        HighlightToggle(busy = get())

    /**
     * Builds DomainRules from two required inputs and binds the result as TrackQueryUseCase.
     */
    private fun Scope.createTrackQueryUseCase(params: org.koin.core.parameter.ParametersHolder) =
        DomainRules(
            tags = get(),
            bulkMetadataRepository = get()
        )

    /**
     * Four required inputs. queryRules is resolved by the type of its parameter in the scope.
     */
    private fun Scope.createTrackSyncUseCase(params: org.koin.core.parameter.ParametersHolder) =
        TrackSyncUseCase(
            bulkMetadataRepository = get(),
            trackDao = get(),
            prefs = get(),
            queryRules = get()
        )

    /**
     * Takes two required inputs.
     */
    private fun Scope.createStoreDemoViewModel(params: org.koin.core.parameter.ParametersHolder) = PlaylistPurchaseDemoViewModel(purchaseRepository = get(), tagRepository = get())

    /**
     * Takes one required input.
     */
    private fun Scope.createStoreDemoHandler(params: org.koin.core.parameter.ParametersHolder): LabelPurchaseDemoViewModel =
        LabelPurchaseDemoViewModel(purchaseRepository = get())

    /**
     * Twelve required inputs; if any one is missing, the first lookup of TracksScreenDependencies
     * throws.
     */
    private fun Scope.createTracksViewModel(params: org.koin.core.parameter.ParametersHolder): TracksScreenDependencies =
        TracksScreenDependencies(
            libraryRepository = get(),
            preferences = get(),
            analytics = get(),
            feedbackSender = get(),
            appServices = get(),
            displayState = get(),
            tracksNavigator = get(),
            playlistActions = get(),
            trackSelection = get(),
            contextMenu = get(),
            analysisRepository = get(),
            playbackQueue = get(),
        )

    /**
     * Nine required inputs, with the work running on the app scope.
     */
    private fun Scope.createTagFilterViewModel(params: org.koin.core.parameter.ParametersHolder) =
        TagsViewModel(
            tagRepository = get(),
            settings = get(),
            scope = get<CoroutineScope>(named("AppScope")),
            analytics = get(),
            navigator = get(),
            dispatcher = get(qualifier = named("TagFilterViewModel")),
            tagFilter = get(),
            componentState = get(),
            menuState = get(),
        )

    /**
     * Nineteen required inputs: one auth or client per connectable source plus shared services.
     * All of them must be registered before the first lookup.
     */
    private fun Scope.createOnboardingViewModel(params: org.koin.core.parameter.ParametersHolder) = SourceConnectViewModel(
        status = get(),
        restoreService = get(),
        fileStore = get(),
        sourceRepository = get(),
        sessionStore = get(),
        spotifyAuth = get(),
        youtubeAuth = get(),
        soundcloudAuth = get(),
        discogsAuth = get(),
        tidalAuth = get(),
        appleMusicAuth = get(),
        userLookup = get(),
        preferences = get(),
        backgroundSync = get(),
        itunesClient = get(),
        bandcamp = get(),
        analytics = get(),
        rekordbox = get(),
        collectionSync = get(),
    )

    /**
     * Eight lookups are optional and give null when their types are not registered. screenId takes
     * the value qualified "appVersion" and otherwise falls back to an empty string.
     */
    private fun Scope.createSettingsViewModel(params: org.koin.core.parameter.ParametersHolder) =
        SettingsViewModel(
            platform = get(),
            preferences = get(),
            feedback = get(),
            features = get(),
            analytics = get(),
            navigator = get(),
            stateHolder = get(),
            connector = get(),
            rekordboxSync = get(),
            authClient = getOrNull(),
            authState = getOrNull(),
            emailCoordinator = getOrNull(),
            accountService = getOrNull(),
            appLogger = getOrNull(),
            oauthSession = getOrNull(),
            screenId = getOrNull(qualifier = named("appVersion")) ?: "",
            // optional binding: null when not registered
            collectionSync = getOrNull(),
        )

    /**
     * Top-level Koin definition factories. Each factory resolves the
     * constructor dependencies of one class from the given scope.
     */
    private fun createSidebarViewModel(
        scope: Scope,
        @Suppress("unused") params: ParametersHolder,
    ): SidebarViewModel =
        SidebarViewModel(
            settings = scope.get(),
            scope = scope.get<CoroutineScope>(named("AppScope")),
            library = scope.get<LibraryStateController>(),
            collectionSync = scope.get<CollectionProgressSource>(),
            billingService = scope.get<BillingService>(),
            billingEvents = scope.get<BillingEvents>(),
            billingPolicy = scope.get<BillingPolicy>(),
            billing = scope.get<BillingEventSource>(),
            authCallbacks = scope.get<AuthCallbacks>(named("billingEventStream")),
        )

    /**
     * Four required inputs.
     */
    private fun createSourcesViewModel(
        scope: Scope,
        @Suppress("unused") params: ParametersHolder,
    ): FileSourceDependencies =
        FileSourceDependencies(
            importer = scope.get(),
            sourceStore = scope.get(),
            fileRepository = scope.get(),
            analytics = scope.get(),
        )

    /**
     * Takes one required repository.
     */
    private fun createShellPreferencesViewModel(
        scope: Scope,
        @Suppress("unused") params: ParametersHolder,
    ): ShellFlagStore =
        ShellFlagStore(repository = scope.get())

    /**
     * Takes a repository and the app scope.
     */
    private fun createAboutViewModel(
        scope: Scope,
        @Suppress("unused") params: ParametersHolder,
    ): AboutViewModel =
        AboutViewModel(
            repository = scope.get(),
            scope = scope.get(named("AppScope")),
        )

    /**
     * Five inputs, with the work running on the app scope.
     */
    private fun createCollectionSyncViewModel(
        scope: Scope,
        @Suppress("unused") params: ParametersHolder,
    ): AccountSwitchViewModel =
        AccountSwitchViewModel(
            accountSwitchGate = scope.get(),
            collectionSync = scope.get(),
            feedbackDispatcher = scope.get(),
            scope = scope.get(named("AppScope")),
            errorReporter = scope.get(),
        )

    /**
     * Takes a connector and the app scope.
     */
    private fun createConnectViewModel(
        scope: Scope,
        @Suppress("unused") params: ParametersHolder,
    ): ConnectionStateHolder =
        ConnectionStateHolder(
            connector = scope.get(),
            scope = scope.get(named("AppScope")),
        )

    /**
     * Registered as a single, so the ::open reference taken by ShellSidebarController points at
     * this instance.
     */
    private fun createSharedPlaylistViewModel(
        scope: Scope,
        @Suppress("unused") params: ParametersHolder,
    ): SharedPlaylistDialogViewModel =
        SharedPlaylistDialogViewModel(
            repository = scope.get(),
            inviteLinks = scope.get(),
            authState = scope.get(),
            feedbackReporter = scope.get(),
            scope = scope.get(named("AppScope")),
        )

    /**
     * Runs on the coroutine scope qualified "SidebarSelectionScope", not "AppScope", so its work
     * follows that scope's lifetime. The SpotifyCsvSourceViewModel it receives is resolved from the scope, so
     * its lifetime depends on how that type is registered.
     */
    private fun createSidebarSelectionViewModel(
        scope: Scope,
        @Suppress("unused") params: ParametersHolder,
    ): SidebarViewModel3 =
        SidebarViewModel3(
            spotifyAuth = scope.get(),
            soundcloudAuth = scope.get(),
            youtubeClient = scope.get(),
            discogsClientProvider = scope.get(),
            tidalAuthRepository = scope.get(),
            appleMusicAuth = scope.get(),
            sourcesViewModel = scope.get(),
            sourceStore = scope.get(),
            appScope = scope.get<CoroutineScope>(named("SidebarSelectionScope")),
            signedInMonitor = scope.get<SignedInAccountsMonitor>(),
        )

    /**
     * Works on "SidebarSelectionScope", and libraryState is optional.
     * sharedPlaylistDialogViewModel receives a function, not the view model, bound to the open
     * method of that single.
     */
    private fun createSidebarContentViewModel(
        scope: Scope,
        @Suppress("unused") params: ParametersHolder,
    ): ShellSidebarController =
        ShellSidebarController(
            sourceStore = scope.get(),
            tagRepository = scope.get(),
            filterRepository = scope.get(),
            filterStateHolder = scope.get(),
            captureStore = scope.get(),
            feedback = scope.get(),
            snackbar = scope.get(),
            repository = scope.get(),
            featureFlags = scope.get(),
            shareTagListStore = scope.get(),
            appScope = scope.get<CoroutineScope>(named("SidebarSelectionScope")),
            backgroundSync = scope.get<BackgroundSyncService>(),
            sidebarSelectionViewModel = scope.get<SidebarViewModel3>(),
            libraryState = scope.getOrNull(),
            // Bound reference to the shared playlist dialog's handler.
            sharedPlaylistDialogViewModel = scope.get<SharedPlaylistDialogViewModel>()::open,
        )

    /**
     * SidebarKeyResolver is created inline from two lookups and is not registered, so only this
     * controller holds it.
     */
    private fun createSidebarItemsViewModel(
        scope: Scope,
        @Suppress("unused") params: ParametersHolder,
    ): SidebarController =
        SidebarController(
            repository = scope.get(),
            source = SidebarKeyResolver(
                sourceInstances = scope.get(),
                linkGroups = scope.get(),
            ),
            scope = scope.get(named("AppScope")),
        )

    /**
     * Three inputs, with the work running on the app scope. It is registered as a single that the
     * SleepPolicy definition also resolves to.
     */
    private fun createPlaybackSyncController(
        scope: Scope,
        @Suppress("unused") params: ParametersHolder,
    ): SyncIdleMonitor =
        SyncIdleMonitor(
            playback = scope.get(),
            syncService = scope.get(),
            scope = scope.get(named("AppScope")),
        )

    /**
     * Resolves the SyncIdleMonitor single and returns it as SleepPolicy, so both types refer to
     * one instance. The declared return type requires SyncIdleMonitor to be a SleepPolicy.
     */
    private fun bindPlaybackController(
        scope: Scope,
        @Suppress("unused") params: ParametersHolder,
    ): SleepPolicy = scope.get<SyncIdleMonitor>()

    // Registers the screen models, stores and controllers into the given module. Every entry is a
    // root-scoped singleton except the few registered as factories, which are rebuilt per lookup.
    private fun registerAppDefinitions(module: Module) {
        // Each lambda runs with the resolving Scope as this and the ParametersHolder as it, and
        // forwards both to a private builder. No builder reads the holder.
        module.single<TidalSourcesViewModel> { createTidalLibrarySource(this, it) }
        module.single<AppleMusicViewModel> { createAppleMusicSources(this, it) }
        module.single<RemotePlaybackController> { createRemoteControl(this, it) }
        // The player single is shared by the queue, the PlayOn controller, the match handler and
        // the library settings view model.
        module.single<PlayerViewModel> { createPlaybackManager(this, it) }
        module.single<PlaybackQueueController> { createPlaybackQueue(this, it) }
        // Bound under Client, not HttpClientWrapper.
        module.single<Client> { createHttpClientWrapper(this, it) }
        module.single<PlayOnController> { createPlaybackService(this, it) }
        module.single<BackgroundStateMonitor> { createBackgroundSyncWorker(this, it) }
        module.single<FeedbackPrompt> { createBackgroundJobRunner(this, it) }
        module.single<FeedbackSender> { createSyncStatusMonitor(this, it) }
        module.single<SyncSettingsModel> { createSyncSettingsModel(this, it) }
        module.single<PlaybackSamples> { createPlaybackSamples(this, it) }
        module.single<PlaybackPreviews> { createPlaybackPreviews(this, it) }
        module.single<PlaybackFixtures> { createPlaybackFixtures(this, it) }
        module.single<SourcesOverviewViewModel> { createSourcesOverviewViewModel(this, it) }
        module.single<SourcesViewModel> { soundCloudSourceViewModel(this, it) }
        module.single<SpotifySourceViewModel> { spotifySourceViewModel(this, it) }
        // The first lookup builds StressViewModel, while the Spotify view model, the onboarding
        // controller and the sync service it calls into are resolved only when its lambdas run.
        module.single<StressViewModel> { sourceInstanceController(this, it) }
        module.single<YouTubeSourceViewModel> { youTubeSourceViewModel(this, it) }
        module.single<RekordboxSourceViewModel> { rekordboxSourceViewModel(this, it) }
        module.single<ITunesSourceViewModel> { itunesSourceViewModel(this, it) }
        module.single<LiveSyncSourceViewModel> { liveSyncSourceViewModel(this, it) }
        module.single<DiscogsSourceViewModel> { discogsSourceViewModel(this, it) }
        module.single<SpotifyCsvSourceViewModel> { spotifyCsvSourceViewModel(this, it) }
        module.single<MusicServersViewModel> { openSubsonicSourceViewModel(this, it) }
        module.single<InboxViewModel> { inboxViewModel(this, it) }
        module.single<StateHolder> { appInfoViewModel(this, it) }
        module.single<OnboardingStateHolder> { onboardingViewModel(this, it) }
        module.single<SyncStateHolder> { syncStatusViewModel(this, it) }
        module.single<LibraryStateController> { libraryViewModel(this, it) }
        // Built as PlatformMatchService and exposed as TrackMatchEngine.
        module.single<TrackMatchEngine> { trackMatcher(this, it) }
        // Factory: every lookup builds a new SearchController.
        module.factory<SearchController> { trackMatchUseCase(this, it) }
        // Factory, and each new handler builds two SearchControllers of its own.
        module.factory<TrackMatchHandler> { searchBarViewModel(this, it) }
        // A single placed among factories, so there is one search session for the app.
        module.single<SearchSession> { provideSearchSession(this, it) }
        module.factory<UniversalSearchViewModel> { provideSearchViewModel(this, it) }
        module.factory<PreviewViewModel> { provideSearchScreen(this, it) }
        module.factory<SearchRepository> { provideSearchRepository(this, it) }
        module.factory<TrackMatcher> { provideSearchProvider(this, it) }
        module.factory<CaptureSearchService> { provideCaptureController(this, it) }
        module.single<LibraryFilterSource> { provideFilteringRepository(this, it) }
        module.single<FilterCatalogFlows> { provideFilterController(this, it) }
        module.single<VisibleFilterColumns> { provideDefaultFilter(this, it) }
        // The unqualified FilterStateHolder entry: the "tracks" holder.
        module.single<FilterStateHolder> { provideTracksFilterState(this, it) }
        // The qualified entry for the "tags" holder. Both entries can exist because their
        // qualifiers differ.
        module.single<FilterStateHolder>(named("TagFilterViewModel")) { provideTagsFilterState(this, it) }
        module.single<FilterBinding> { provideSourceState(this, it) }
        module.single<SearchBinding> { provideSourceBrowser(this, it) }
        module.single<BackgroundWiring> { provideSourceController(this, it) }
        // Factory, so each lookup gets a new holder.
        module.factory<TagDetailsStateHolder> { provideAppSyncState(this, it) }
        module.single<TrackRepository> { provideTrackRepository(this, it) }
        module.single<SessionStore> { provideSessionStore(this, it) }
        module.single<TagFilterRepository> { provideTagFilterRepository(this, it) }
        module.single<PlaylistViewModel> { providePlaylistViewModel(this, it) }
        // Registered with a star type, so a lookup of MutableStateFlow with any element type
        // reaches this instance.
        module.single<MutableStateFlow<*>> { createEmptyListState(this, it) }
        // Consumers must ask for StateFlow with the "PlaylistsBySourceState" qualifier to reach
        // this definition.
        module.single<StateFlow<*>>(named("PlaylistsBySourceState")) { createSidebarSelectionState(this, it) }
        // The two scope singles differ only in their qualifiers, and each has its own job.
        module.single<CoroutineScope>(named("SiblingTagsScope")) { createDefaultCoroutineScope(this, it) }
        module.single<CoroutineScope>(named("SidebarSelectionScope")) { createBackgroundCoroutineScope(this, it) }
        // The first lookup launches the collector and starts observing as a side effect.
        module.single<TagSuggestionCache> { provideSiblingTagsViewModel(this, it) }
        module.single<SourceListViewModel> { provideSidebarSelection(this, it) }
        module.single<PlaylistSelectionHolder> { providePlaylistsBySource(this, it) }
        module.single<FilterStateStore> { provideTrackBrowseState(this, it) }
        module.single<TrackListViewModel> { provideTracksViewModel(this, it) }
        module.single<TagListViewModel> { provideTagFilterViewModel(this, it) }
        module.single<GraphViewModel> { provideGraphViewModel(this, it) }
        module.single<OnboardingController> { provideOnboardingUseCase(this, it) }
        module.single<SettingsEventBus> { provideInitialState(this, it) }
        module.single<StorageSettingsController> { provideSettingsViewModel(this, it) }
        module.single<LibrarySettingsViewModel> { provideMergeSettingsViewModel(this, it) }
        // Factory, so each lookup gets a new merge view model.
        module.factory<SyncMergeViewModel> { provideReviewViewModel(this, it) }
        module.single<IgnoredChangesViewModel> { provideSyncSettingsViewModel(this, it) }
        module.single<ChangeReviewOpener> { provideSyncResolveViewModel(this, it) }
        // Factory, so each lookup gets a new menu controller.
        module.factory<TagMenuController> { provideContextMenuState(this, it) }
        module.single<CombineViewModel> { provideCombineViewModel(this, it) }
        // From here on the builders are Scope extensions, so the lambda's receiver is used
        // implicitly and only the parameters are passed.
        module.single<CombineSuggestionsController> { createSyncResolveStore(it) }
        // MergeSuggestionEngine is exposed as MergeEngine.
        module.single<MergeEngine> { createMergeEngine(it) }
        // The first lookup subscribes to observeSyncActive and SyncSignals.
        module.single<SyncResolver> { createMergeResolveViewModel(it) }
        module.single<BusyState> { createPanelState(it) }
        module.single<HighlightToggle> { createPanelController(it) }
        // DomainRules is exposed as TrackQueryUseCase.
        module.single<TrackQueryUseCase> { createTrackQueryUseCase(it) }
        module.single<TrackSyncUseCase> { createTrackSyncUseCase(it) }
        module.single<PlaylistPurchaseDemoViewModel> { createStoreDemoViewModel(it) }
        module.single<LabelPurchaseDemoViewModel> { createStoreDemoHandler(it) }
        module.single<TracksScreenDependencies> { createTracksViewModel(it) }
        module.single<TagsViewModel> { createTagFilterViewModel(it) }
        module.single<SourceConnectViewModel> { createOnboardingViewModel(it) }
        module.single<SettingsViewModel> { createSettingsViewModel(it) }
        // From here the builders again take the scope explicitly.
        module.single<SidebarViewModel> { createSidebarViewModel(this, it) }
        module.single<FileSourceDependencies> { createSourcesViewModel(this, it) }
        module.single<ShellFlagStore> { createShellPreferencesViewModel(this, it) }
        module.single<AboutViewModel> { createAboutViewModel(this, it) }
        module.single<AccountSwitchViewModel> { createCollectionSyncViewModel(this, it) }
        module.single<ConnectionStateHolder> { createConnectViewModel(this, it) }
        module.single<SharedPlaylistDialogViewModel> { createSharedPlaylistViewModel(this, it) }
        module.single<SidebarSelectionViewModel> { createSidebarSelectionViewModel(this, it) }
        module.single<ShellSidebarController> { createSidebarContentViewModel(this, it) }
        module.single<SidebarController> { createSidebarItemsViewModel(this, it) }
        module.single<SyncIdleMonitor> { createPlaybackSyncController(this, it) }
        // An alias entry: resolving SleepPolicy goes through the SyncIdleMonitor single rather
        // than building a second object.
        module.single<SleepPolicy> { bindPlaybackController(this, it) }
    }
}
