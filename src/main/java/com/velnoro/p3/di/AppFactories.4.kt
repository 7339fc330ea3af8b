package com.velnoro.p3.di

import com.velnoro.app.PlayerViewModel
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
import com.velnoro.p3.domain.library.TrackRepository
import com.velnoro.p3.domain.onboarding.OnboardingController
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.domain.sync.review.ReviewRepository
import com.velnoro.p3.domain.sync.review.ReviewStore
import com.velnoro.p3.ui.components.matching.TrackMatchHandler
import com.velnoro.p3.ui.filterstate.FilterStateHolder
import com.velnoro.p3.ui.menus.TagMenuController
import com.velnoro.p3.ui.screens.tags.TagListViewModel
import com.velnoro.p3.ui.screens.tracks.presets.FilterStateStore
import com.velnoro.p3.ui.screens.tracks.sidebar.SourceListViewModel
import com.velnoro.trackmatch.ui.shell.combine.CombineViewModel
import com.velnoro.p3.ui.support.SettingsEventBus
import com.velnoro.p3.ui.tags.TagSuggestionCache
import com.velnoro.planner.ui.screens.graph.GraphViewModel
import com.velnoro.planner.ui.screens.graph.create
import com.velnoro.p3.ui.screens.mergedialog.SyncMergeViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * Every provider takes a Koin Scope and ParametersHolder so it can be passed as a definition
 * lambda. Dependencies are pulled from the scope on each invocation.
 */
object AppFactories {
    /**
     * The qualifier string must match the name used where the scope is registered exactly. A
     * mismatch surfaces only at resolution time, not at compile time.
     */
    private fun provideSidebarSelection(scope: Scope, holder: ParametersHolder): SourceListViewModel =
        SourceListViewModel(
            sources = scope.get<SourceRepository>(),
            scope = scope.get(named("SidebarSelectionScope")),
        )

    /**
     * The map of playlists keyed by source id is looked up under its own qualifier, so it is
     * distinct from any unqualified map of the same type.
     */
    private fun providePlaylistsBySource(scope: Scope, holder: ParametersHolder): PlaylistSelectionHolder =
        PlaylistSelectionHolder(
            playlistsBySourceId = scope.get(named("PlaylistsBySourceState")),
            analytics = scope.get(),
        )

    /**
     * Each call returns a new FilterStateStore with no carried-over state.
     */
    private fun provideTrackBrowseState(scope: Scope, holder: ParametersHolder): FilterStateStore =
        FilterStateStore()

    /**
     * This builds its own SupervisorJob scope on Dispatchers.Default instead of the named
     * "AppScope" that CombineViewModel uses, so its work is not tied to that shared scope.
     * Dependencies fetched with getOrNull are optional and arrive as null when no definition
     * exists. Those fetched with get throw if they are missing.
     */
    private fun provideTracksViewModel(scope: Scope, holder: ParametersHolder): TrackListViewModel =
        TrackListViewModel(
            trackRepository = scope.get<TrackRepository>(),
            tagRepository = scope.get<FilterStateHolder>(),
            filterSetRepository = scope.get<TagRepository>(),
            tagCatalog = scope.get<MutableStateFlow<Map<String, List<Int>>>>(),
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
     * tagFilterState is resolved by the qualifier "TagFilterViewModel", so it must be registered
     * under that exact name.
     */
    private fun provideTagFilterViewModel(scope: Scope, holder: ParametersHolder): TagListViewModel =
        TagListViewModel(
            tagFilterRepository = scope.get(),
            tagFilterState = scope.get(named("TagFilterViewModel")),
            tagSuggestionCache = scope.get<TagRepository>(),
            preferencesStore = scope.get(),
            analytics = scope.get(),
            sourceObserver = scope.get(),
        )

    /**
     * The same TagRepository is resolved twice. It is used directly as graphRepository and also
     * passed to create to build preferenceBindings. prefsRepo may be null, while every other
     * dependency is required.
     */
    private fun provideGraphViewModel(scope: Scope, holder: ParametersHolder): GraphViewModel =
        GraphViewModel(
            graphRepository = scope.get<TagRepository>(),
            filterStateHolder = scope.get<FilterStateHolder>(),
            filterRepository = scope.get(),
            sources = scope.get<SourceRepository>(),
            analytics = scope.get(),
            prefsRepo = scope.getOrNull(),
            preferenceBindings = create(scope.get<TagRepository>()),
            sourceListViewModel = scope.get(),
            playlistsBySource = scope.get(),
            filterStates = scope.get(),
            sourceObserver = scope.get(),
        )

    private fun provideOnboardingUseCase(scope: Scope, holder: ParametersHolder): OnboardingController =
        OnboardingController(
            repository = scope.get<PreferencesRepository>(),
            flags = scope.get(),
            analytics = scope.get(),
            crash = scope.get(),
            trackDao = scope.get(),
        )

    /**
     * Each call returns a new SettingsEventBus. Sharing one bus depends on how this factory is
     * registered.
     */
    private fun provideInitialState(scope: Scope, holder: ParametersHolder): SettingsEventBus =
        SettingsEventBus()

    private fun provideSettingsViewModel(scope: Scope, holder: ParametersHolder): StorageSettingsController =
        StorageSettingsController(
            repository = scope.get<PreferencesRepository>(),
            restoreRepository = scope.get(),
            analytics = scope.get(),
            audioCache = scope.get(),
            dataEraser = scope.get(),
        )

    /**
     * Only the busy property of SyncResolver is passed in, and it is read once when the view model
     * is constructed. A SyncResolver definition must therefore be resolvable before this view
     * model is created. audioVerdictSource is the only optional dependency here and may be null.
     */
    private fun provideMergeSettingsViewModel(scope: Scope, holder: ParametersHolder): LibrarySettingsViewModel =
        LibrarySettingsViewModel(
            tagRepository = scope.get<TagRepository>(),
            mergeRuleSource = scope.get(),
            mergeSettings = scope.get(),
            preferencesRepository = scope.get(),
            player = scope.get<PlayerViewModel>(),
            feedbackSink = scope.get(),
            snackbarHost = scope.get(),
            analytics = scope.get(),
            sourceObserver = scope.get(),
            audioVerdictSource = scope.getOrNull(),
            syncBusy = scope.get<SyncResolver>().busy,
        )

    private fun provideReviewViewModel(scope: Scope, holder: ParametersHolder): SyncMergeViewModel =
        SyncMergeViewModel(
            preferencesRepo = scope.get(),
            analytics = scope.get(),
            combineRepository = scope.get<CombineRepository>(),
            reviewStore = scope.get<ReviewStore>(),
        )

    private fun provideSyncSettingsViewModel(scope: Scope, holder: ParametersHolder): IgnoredChangesViewModel =
        IgnoredChangesViewModel(reviewRepository = scope.get<ReviewRepository>())

    // True when the device fully supports the given source.
    private fun isSourceSupported(source: Source): Boolean =
        SourceDeviceChecker.checkDevice(source) == SourceDeviceSupport.SUPPORTED

    /**
     * Both sync signals come from the BackgroundSyncService registered in this scope. It is
     * resolved once per property, so a missing registration fails here with a Koin resolution
     * error. The scope is created fresh for each instance and has a SupervisorJob, so one failed
     * child coroutine does not cancel its siblings. Nothing in this factory cancels that scope.
     */
    private fun provideSyncResolveViewModel(scope: Scope, holder: ParametersHolder): ChangeReviewOpener =
        ChangeReviewOpener(
            reviewRepository = scope.get<ReviewRepository>(),
            pushFlushedSignal = scope.get<BackgroundSyncService>().pushFlushedSignal,
            failureBus = scope.get<BackgroundSyncService>().failureBus,
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
            isSourceSupported = { source -> isSourceSupported(source) },
        )

    private fun provideContextMenuState(scope: Scope, holder: ParametersHolder): TagMenuController =
        TagMenuController(
            tagRepository = scope.get<TagRepository>(),
            tagSuggestionCache = scope.get(),
        )

    /**
     * onCombined is a bound reference to the CombineEventCollector instance resolved at
     * construction time. Later callbacks go to that same collector even if the scope would hand
     * out a different one afterward. appScope must be registered under the qualifier "AppScope".
     */
    private fun provideCombineViewModel(scope: Scope, holder: ParametersHolder): CombineViewModel =
        CombineViewModel(
            combineRepository = scope.get(),
            searcher = scope.get(),
            tagRepository = scope.get<TagRepository>(),
            tagMenuController = scope.get<TagMenuController>(),
            trackMatchHandler = scope.get<TrackMatchHandler>(),
            backgroundSyncService = scope.get(),
            preferencesRepo = scope.get(),
            feedbackSink = scope.get(),
            featureFlags = scope.get(),
            appScope = scope.get(named("AppScope")),
            onCombined = scope.get<CombineEventCollector>()::onCombined,
        )
}
