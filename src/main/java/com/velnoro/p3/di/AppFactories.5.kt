package com.velnoro.p3.di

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
import com.velnoro.app.ui.shell.syncresolve.SyncResolver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * Factory functions that build each dependency through Koin. Each function is an extension on
 * Scope, so get() resolves against the scope the definition is called from. No function reads
 * params.
 */
internal object AppFactories {
    /**
     * Resolves appScope through the "AppScope" qualifier, so it gets that named scope and not an
     * unqualified CoroutineScope binding. The tick interval and the sync status are passed in as
     * flows, so later changes reach the controller without rebuilding it.
     */
    private fun Scope.createSyncResolveStore(params: org.koin.core.parameter.ParametersHolder): CombineSuggestionsController = CombineSuggestionsController(
        repository = get(),
        mergeService = get(),
        tagListViewModel = get(),
        feedbackSink = get(),
        snackbarHost = get(),
        combineViewModel = get(),
        appScope = get<CoroutineScope>(named("AppScope")),
        computeDispatcher = Dispatchers.Default,
        tickIntervalMsFlow = get<SourceObserver>()
            .observe(SettingKeys.TickInterval.key()),
        syncActiveFlow = observeSyncStatus(this)
    )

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
     * Builds a SyncResolver wired to the sync-finished signal and the live sync-active state.
     * platformUpgrader is resolved with getOrNull, so building this never fails when that binding
     * is absent.
     */
    private fun Scope.createMergeResolveViewModel(params: org.koin.core.parameter.ParametersHolder): SyncResolver = SyncResolver(
        mergeService = get(),
        syncFinished = get<SyncSignals>().syncFinished(),
        syncActive = observeSyncActive(this),
        appScope = get<CoroutineScope>(org.koin.core.qualifier.named("AppScope")),
        computeDispatcher = kotlinx.coroutines.Dispatchers.Default,
        // optional binding: null when not registered
        platformUpgrader = getOrNull(),
    )

    /**
     * Returns a new BusyState on every call. Whether HighlightToggle sees the same instance
     * depends on how this factory is registered.
     */
    private fun Scope.createPanelState(params: org.koin.core.parameter.ParametersHolder) = BusyState()

    private fun Scope.createPanelController(params: org.koin.core.parameter.ParametersHolder) =
        HighlightToggle(busy = get())

    /**
     * The return type is inferred from the constructor call, so renaming the DomainRules class
     * changes the type this definition provides.
     */
    private fun Scope.createTrackQueryUseCase(params: org.koin.core.parameter.ParametersHolder) =
        DomainRules(
            tags = get(),
            bulkMetadataRepository = get()
        )

    /**
     * queryRules is resolved by type. It picks up whatever binding matches the parameter type of
     * TrackSyncUseCase, which may be the DomainRules built above.
     */
    private fun Scope.createTrackSyncUseCase(params: org.koin.core.parameter.ParametersHolder) =
        TrackSyncUseCase(
            bulkMetadataRepository = get(),
            trackDao = get(),
            prefs = get(),
            queryRules = get()
        )

    private fun Scope.createStoreDemoViewModel(params: org.koin.core.parameter.ParametersHolder) = PlaylistPurchaseDemoViewModel(purchaseRepository = get(), tagRepository = get())

    private fun Scope.createStoreDemoHandler(params: org.koin.core.parameter.ParametersHolder): LabelPurchaseDemoViewModel =
        LabelPurchaseDemoViewModel(purchaseRepository = get())

    private fun Scope.createTracksViewModel(params: org.koin.core.parameter.ParametersHolder): TracksScreenDependencies =
        TracksScreenDependencies(
            tags = get(),
            bulkMetadataRepository = get(),
            analyticsTracker = get(),
            feedbackSink = get(),
            player = get(),
            filterStateHolder = get(),
            trackListViewModel = get(),
            playlistViewModel = get(),
            trackMatchHandler = get(),
            tagListViewModel = get(),
            analysisRepository = get(),
            playbackQueueController = get(),
        )

    /**
     * filterHolder needs the "TagFilterViewModel" qualifier. An unqualified get() would resolve a
     * different holder or fail. The other holders are unqualified.
     */
    private fun Scope.createTagFilterViewModel(params: org.koin.core.parameter.ParametersHolder) =
        TagsViewModel(
            tags = get(),
            bulkMetadataRepository = get(),
            appScope = get<CoroutineScope>(named("AppScope")),
            analyticsTracker = get(),
            player = get(),
            filterHolder = get(qualifier = named("TagFilterViewModel")),
            trackListHolder = get(),
            detailsHolder = get(),
            menuHolder = get(),
        )

    /**
     * Every dependency uses get(). Resolution throws if any of these bindings is missing from the
     * graph.
     */
    private fun Scope.createOnboardingViewModel(params: org.koin.core.parameter.ParametersHolder) = SourceConnectViewModel(
        onboarding = get(),
        restoreRepository = get(),
        platformContext = get(),
        bulkMetadataRepository = get(),
        trackQueryUseCase = get(),
        spotifyAuth = get(),
        youtubeApi = get(),
        soundcloudAuthManager = get(),
        discogsClientProvider = get(),
        tidalAuthRepo = get(),
        appleMusicAuth = get(),
        platformInfo = get(),
        apiKeyStore = get(),
        backgroundSyncService = get(),
        iTunesReader = get(),
        networkStatus = get(),
        analyticsTracker = get(),
        rekordboxLoader = get(),
        collectionSyncStore = get(),
    )

    /**
     * The account and auth dependencies use getOrNull, so the view model can be built even when
     * those bindings are not registered. The view model must then handle null for each of them.
     */
    private fun Scope.createSettingsViewModel(params: org.koin.core.parameter.ParametersHolder) =
        SettingsViewModel(
            platformContext = get(),
            prefs = get(),
            feedbackSink = get(),
            featureFlags = get(),
            analyticsTracker = get(),
            storageController = get(),
            librarySettings = get(),
            backupService = get(),
            rekordboxBackupService = get(),
            authStateSource = getOrNull(),
            authSession = getOrNull(),
            emailConfirmationCoordinator = getOrNull(),
            accountService = getOrNull(),
            appLogger = getOrNull(),
            authRepository = getOrNull(),
            appVersion = getOrNull(qualifier = named("appVersion")) ?: "",
            // optional binding: null when not registered
            collectionSync = getOrNull(),
        )

}
