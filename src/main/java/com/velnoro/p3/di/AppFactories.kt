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

/*
 * AppFactories builds the Koin module and the factory functions for the app's
 * sync, playback, background and settings services.
 */
private const val APP_SCOPE_QUALIFIER = "AppScope"

object AppFactories {

    val appModule = module {
        defineBeans()
    }

    // True while either sync source reports activity; false without the service.
    private fun observeSyncActive(scope: Scope): Flow<Boolean> {
        // Returns false when BackgroundSyncService is not bound, so callers can collect this flow
        // even in builds or tests that omit the service. The combined flow emits true if either
        // source is true. distinctUntilChanged drops repeats, so a running-to-enqueued handoff
        // that stays true produces no extra emission.
        val backgroundSyncService = scope.getOrNull<BackgroundSyncService>() ?: return flowOf(false)
        return combine(
            backgroundSyncService.syncEntries().anySyncEntryAlt(),
            backgroundSyncService.syncEnqueued(),
        ) { running, enqueued ->
            running || enqueued
        }.distinctUntilChanged()
    }

    // Derived from the service's collection sync entries; false without the service.
    private fun observeSyncStatus(scope: Scope): Flow<Boolean> {
        val backgroundSyncService = scope.getOrNull<BackgroundSyncService>() ?: return flowOf(false)
        // collectionSyncEntries() may return null, and so may anySyncEntry(). A null anywhere in
        // the chain falls back to flowOf(false), the same value used when the service is missing.
        return backgroundSyncService.collectionSyncEntries()?.anySyncEntry()?.distinctUntilChanged() ?: flowOf(false)
    }

    private fun createTidalLibrarySource(scope: Scope, params: ParametersHolder): TidalSourcesViewModel = TidalSourcesViewModel(
        authRepository = scope.get(),
        authenticator = scope.get(),
        preferencesRepository = scope.get(),
        tagRepository = scope.get(),
        backgroundSyncService = scope.get(),
        coreRepository = scope.get(),
        analyticsTracker = scope.get(),
        libraryStateController = scope.get(),
    )

    private fun createAppleMusicSources(scope: Scope, params: ParametersHolder): AppleMusicViewModel = AppleMusicViewModel(
        authService = scope.get(),
        storefrontApi = scope.get(),
        preferences = scope.get(),
        tagRepository = scope.get(),
        backgroundSyncService = scope.get(),
        coreRepository = scope.get(),
        analyticsTracker = scope.get(),
        libraryStateController = scope.get(),
    )

    private fun createRemoteControl(scope: Scope, params: ParametersHolder): RemotePlaybackController = RemotePlaybackController(
        clockMs = ClockTimeMillisRef,
    )

    /**
     * playbackHandoffEnabled is read from FeatureFlags once, when the view model is built. A later
     * change to the flag does not reach an instance that already exists.
     */
    private fun createPlaybackManager(scope: Scope, params: ParametersHolder): PlayerViewModel = PlayerViewModel(
        playbackController = scope.get(),
        feedbackSink = scope.get(),
        analytics = scope.get(),
        analysisRepository = scope.get(),
        preferencesRepository = scope.get(),
        playbackEvents = scope.get(),
        scheduler = scope.get(),
        metadataSyncUseCase = scope.get(),
        remotePlaybackController = scope.get(),
        streamResolver = scope.get(),
        browserSession = scope.get(),
        playbackHandoffEnabled = scope.get<FeatureFlags>().playbackFeatureFlag(),
    )

    /**
     * Each call creates a new CoroutineScope whose SupervisorJob has no parent. Failures in child
     * jobs do not cancel their siblings, and no shown code cancels this scope.
     * Dispatchers.Main.immediate runs work at once when already on the main thread instead of
     * re-posting it.
     */
    private fun createPlaybackQueue(scope: Scope, params: ParametersHolder): PlaybackQueueController = PlaybackQueueController(
        playerViewModel = scope.get(),
        tagRepository = scope.get(),
        playbackPreferences = scope.get(),
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
        autoPlayOnModifyEnabled = scope.get<FeatureFlags>().playbackFeatureFlag(),
    )

    private fun createHttpClientWrapper(scope: Scope, params: ParametersHolder): HttpClientWrapper = HttpClientWrapper(scope.get())

    /**
     * Like the queue controller, this gets its own fresh SupervisorJob scope rather than the named
     * app scope. That scope is created on every call to this factory.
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
     * bandcampAlbumDownloadManager is resolved with getOrNull, so the monitor is still built
     * without it. appScope is the scope bound under the "AppScope" qualifier. It is looked up by
     * name, so it is not confused with the per-controller scopes created in the factories above.
     */
    private fun createBackgroundSyncWorker(scope: Scope, params: ParametersHolder): BackgroundStateMonitor = BackgroundStateMonitor(
        playerViewModel = scope.get(),
        backgroundSyncService = scope.get(),
        collectionProgressSource = scope.get(),
        collectionSyncStore = scope.get(),
        libraryStateController = scope.get(),
        analyticsReporter = scope.get(),
        featureFlags = scope.get(),
        appScope = scope.get(named(APP_SCOPE_QUALIFIER)),
        playbackQueueController = scope.get(),
        remotePlaybackController = scope.get(),
        bandcampAlbumDownloadManager = scope.getOrNull(),
    )

    /**
     * BackgroundCondition is optional here and in createSyncStatusMonitor, so both receive null
     * when it is not bound.
     */
    private fun createBackgroundJobRunner(scope: Scope, params: ParametersHolder): FeedbackPrompt = FeedbackPrompt(scope.getOrNull<BackgroundCondition>())

    private fun createSyncStatusMonitor(scope: Scope, params: ParametersHolder): FeedbackSender = FeedbackSender(
        feedbackSink = scope.get(),
        backgroundCondition = scope.getOrNull<BackgroundCondition>(),
        activeJobStates = scope.getOrNull<BackgroundSyncService>()?.activeJobStates() ?: emptyFlow(),
        appScope = scope.get(named(APP_SCOPE_QUALIFIER)),
    )

    private fun createSyncSettingsModel(scope: Scope, params: ParametersHolder): SyncSettingsModel = SyncSettingsModel(
        liveSyncRepository = scope.get(),
        liveSyncFeed = scope.get(),
        liveSyncConfig = scope.get(),
        backgroundSyncService = scope.get(),
        tagRepository = scope.get(),
        coreRepository = scope.get(),
        clock = scope.get(),
        appScope = scope.get(named(APP_SCOPE_QUALIFIER)),
    )

    private fun createPlaybackSamples(scope: Scope, params: ParametersHolder): PlaybackSamples = PlaybackSamples()

    private fun createPlaybackPreviews(scope: Scope, params: ParametersHolder): PlaybackPreviews = PlaybackPreviews()

    private fun createPlaybackFixtures(scope: Scope, params: ParametersHolder): PlaybackFixtures = PlaybackFixtures()

    /**
     * The four Bandcamp-related and queue dependencies use getOrNull, so the view model is still
     * created when they are not bound. All other dependencies are required, and get fails if one
     * is missing.
     */
    private fun createSourcesViewModel(scope: Scope, params: ParametersHolder): SourcesViewModel = SourcesViewModel(
        tagRepository = scope.get(),
        platformInfo = scope.get(),
        coreRepository = scope.get(),
        backgroundSyncService = scope.get(),
        analyticsTracker = scope.get(),
        preferencesRepository = scope.get(),
        devicePlatform = scope.get(),
        featureFlags = scope.get(),
        networkStatus = scope.get(),
        libraryStateController = scope.get(),
        bandcampCollectionSource = scope.getOrNull(),
        bandcampDownloadCache = scope.getOrNull(),
        collectionSyncQueue = scope.getOrNull(),
        bandcampDownloadCounter = scope.getOrNull(),
    )

}
