package com.velnoro.p3.di

import com.velnoro.app.PlayerViewModel
import com.velnoro.p3.app.background.BackgroundStateMonitor
import com.velnoro.p3.app.background.FeedbackPrompt
import com.velnoro.p3.app.background.FeedbackSender
import com.velnoro.app.settings.SyncIdleMonitor
import com.velnoro.p3.app.sleep.SleepPolicy
import com.velnoro.p3.wiring.BackgroundWiring
import com.velnoro.p3.wiring.FilterBinding
import com.velnoro.p3.wiring.SearchBinding
import com.velnoro.p3.domain.capture.CaptureSearchService
import com.velnoro.p3.domain.filtering.LibraryFilterSource
import com.velnoro.p3.domain.merge.MergeEngine
import com.velnoro.p3.domain.onboarding.OnboardingController
import com.velnoro.p3.domain.repository.SessionStore
import com.velnoro.p3.domain.repository.TagFilterRepository
import com.velnoro.p3.domain.repository.TrackRepository
import com.velnoro.p3.domain.tracks.TrackQueryUseCase
import com.velnoro.p3.domain.tracks.TrackSyncUseCase
import com.velnoro.p3.playback.previews.PlaybackFixtures
import com.velnoro.p3.playback.previews.PlaybackPreviews
import com.velnoro.p3.playback.previews.PlaybackSamples
import com.velnoro.p3.playback.playon.PlayOnController
import com.velnoro.p3.playback.queue.PlaybackQueueController
import com.velnoro.mobilestreaming.playback.remote.RemotePlaybackController
import com.velnoro.tangle.platform.TrackMatchEngine
import com.velnoro.p3.platform.search.SearchRepository
import com.velnoro.p3.platform.search.SearchSession
import com.velnoro.p3.platform.search.TrackMatcher
import com.velnoro.p3.ui.app.OnboardingStateHolder
import com.velnoro.p3.ui.busy.BusyState
import com.velnoro.player.ui.components.Client
import com.velnoro.player.ui.components.SearchController
import com.velnoro.p3.ui.components.filters.FilterCatalogFlows
import com.velnoro.p3.ui.components.filters.VisibleFilterColumns
import com.velnoro.p3.ui.components.matching.TrackMatchHandler
import com.velnoro.p3.ui.components.tagdetails.TagDetailsStateHolder
import com.velnoro.p3.ui.filterstate.FilterStateHolder
import com.velnoro.p3.ui.highlight.HighlightToggle
import com.velnoro.p3.ui.jank.StressViewModel
import com.velnoro.p3.ui.menus.TagMenuController
import com.velnoro.p3.ui.screens.placeholder.StateHolder
import com.velnoro.p3.ui.screens.connect.SourceConnectViewModel
import com.velnoro.planner.ui.screens.graph.GraphViewModel
import com.velnoro.p3.ui.screens.mergedialog.SyncMergeViewModel
import com.velnoro.p3.ui.screens.mergedialog.SyncStateHolder
import com.velnoro.p3.ui.screens.preview.PreviewViewModel
import com.velnoro.p3.ui.screens.universalsearch.UniversalSearchViewModel
import com.velnoro.dedupe.ui.screens.settings.LibrarySettingsViewModel
import com.velnoro.dedupe.ui.screens.settings.SettingsViewModel
import com.velnoro.dedupe.ui.screens.settings.StorageSettingsController
import com.velnoro.app.ui.screens.sources.DiscogsSourceViewModel
import com.velnoro.app.ui.screens.sources.FileSourceDependencies
import com.velnoro.app.ui.screens.sources.LiveSyncSourceViewModel
import com.velnoro.app.ui.screens.sources.RekordboxSourceViewModel
import com.velnoro.app.ui.screens.sources.SourcesOverviewViewModel
import com.velnoro.app.ui.screens.sources.SourcesViewModel
import com.velnoro.app.ui.screens.sources.SpotifyCsvSourceViewModel
import com.velnoro.app.ui.screens.sources.SpotifySourceViewModel
import com.velnoro.app.ui.screens.sources.YouTubeSourceViewModel
import com.velnoro.p3.ui.screens.sources.injection.AppleMusicViewModel
import com.velnoro.p3.ui.screens.sources.itunes.ITunesSourceViewModel
import com.velnoro.app.ui.screens.sources.musicservers.MusicServersViewModel
import com.velnoro.p3.ui.screens.sources.tidal.TidalSourcesViewModel
import com.velnoro.p3.ui.screens.tags.TagListViewModel
import com.velnoro.p3.ui.screens.tags.TagsViewModel
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import com.velnoro.app.ui.screens.tracks.TracksScreenDependencies
import com.velnoro.app.ui.screens.tracks.playlist.PlaylistSelectionHolder
import com.velnoro.app.ui.screens.tracks.playlist.PlaylistViewModel
import com.velnoro.p3.ui.screens.tracks.presets.FilterStateStore
import com.velnoro.p3.ui.screens.tracks.sidebar.SourceListViewModel
import com.velnoro.p3.ui.shell.ShellFlagStore
import com.velnoro.p3.ui.shell.about.AboutViewModel
import com.velnoro.p3.ui.shell.accountswitch.AccountSwitchViewModel
import com.velnoro.trackmatch.ui.shell.combine.CombineViewModel
import com.velnoro.p3.ui.shell.connection.ConnectionStateHolder
import com.velnoro.app.ui.shell.inbox.InboxViewModel
import com.velnoro.app.ui.shell.library.LibraryStateController
import com.velnoro.app.ui.shell.settings.IgnoredChangesViewModel
import com.velnoro.app.ui.shell.settings.SyncSettingsModel
import com.velnoro.playlist.ui.shell.sharedplaylist.SharedPlaylistDialogViewModel
import com.velnoro.app.ui.shell.sidebar.ShellSidebarController
import com.velnoro.app.ui.shell.sidebar.SidebarController
import com.velnoro.app.ui.shell.sidebar.SidebarSelectionViewModel
import com.velnoro.app.ui.shell.sidebar.SidebarViewModel
import com.velnoro.p3.ui.shell.storedemo.LabelPurchaseDemoViewModel
import com.velnoro.p3.ui.shell.storedemo.PlaylistPurchaseDemoViewModel
import com.velnoro.app.ui.shell.syncresolve.ChangeReviewOpener
import com.velnoro.app.ui.shell.syncresolve.CombineSuggestionsController
import com.velnoro.app.ui.shell.syncresolve.SyncResolver
import com.velnoro.p3.ui.support.SettingsEventBus
import com.velnoro.p3.ui.tags.TagSuggestionCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.koin.core.module.Module
import org.koin.core.qualifier.named

object AppFactories {

    // Registers the screen models, stores and controllers into the given module. Every entry is a
    // root-scoped singleton except the few registered as factories, which are rebuilt per lookup.
    private fun registerAppDefinitions(module: Module) {
        // For each single, the lambda runs only once, on the first lookup. The parameters passed
        // on that first lookup shape the instance, and later lookups get it back with their
        // parameters ignored.
        module.single<TidalSourcesViewModel> { createTidalLibrarySource(this, it) }
        module.single<AppleMusicViewModel> { createAppleMusicSources(this, it) }
        module.single<RemotePlaybackController> { createRemoteControl(this, it) }
        module.single<PlayerViewModel> { createPlaybackManager(this, it) }
        module.single<PlaybackQueueController> { createPlaybackQueue(this, it) }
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
        module.single<TrackMatchEngine> { trackMatcher(this, it) }
        // These are factories. Every lookup builds a new instance from the parameters given at
        // that call, so no state carries over between two callers. Changing one of them to single
        // would make the first caller's parameters stick for the rest of the app.
        module.factory<SearchController> { trackMatchUseCase(this, it) }
        module.factory<TrackMatchHandler> { searchBarViewModel(this, it) }
        // SearchSession is a single, unlike the search factories around it. Every one of those
        // factory instances resolves the same session.
        module.single<SearchSession> { provideSearchSession(this, it) }
        // These search screen models are also rebuilt on each lookup. Their state is therefore per
        // caller and not kept between screens.
        module.factory<UniversalSearchViewModel> { provideSearchViewModel(this, it) }
        module.factory<PreviewViewModel> { provideSearchScreen(this, it) }
        module.factory<SearchRepository> { provideSearchRepository(this, it) }
        module.factory<TrackMatcher> { provideSearchProvider(this, it) }
        module.factory<CaptureSearchService> { provideCaptureController(this, it) }
        module.single<LibraryFilterSource> { provideFilteringRepository(this, it) }
        module.single<FilterCatalogFlows> { provideFilterController(this, it) }
        module.single<VisibleFilterColumns> { provideDefaultFilter(this, it) }
        module.single<FilterStateHolder> { provideTracksFilterState(this, it) }
        // This is the second FilterStateHolder binding, so it carries the qualifier. Without it,
        // it would clash with the unqualified one above: Koin would either reject the duplicate or
        // let one replace the other, depending on its override setting. Anything that wants this
        // instance has to ask for the "TagFilterViewModel" name. A plain lookup returns the
        // unqualified holder instead.
        module.single<FilterStateHolder>(named("TagFilterViewModel")) { provideNamedTagFilterViewModel(this, it) }
        module.single<FilterBinding> { provideSourceState(this, it) }
        module.single<SearchBinding> { provideSourceBrowser(this, it) }
        module.single<BackgroundWiring> { provideSourceController(this, it) }
        // TagDetailsStateHolder is created fresh per lookup, which lets each caller pass its own
        // parameters through it.
        module.factory<TagDetailsStateHolder> { createTagDetailsStateHolder(this, it) }
        module.single<TrackRepository> { provideTrackRepository(this, it) }
        module.single<SessionStore> { provideSessionStore(this, it) }
        module.single<TagFilterRepository> { provideTagFilterRepository(this, it) }
        module.single<PlaylistViewModel> { providePlaylistViewModel(this, it) }
        // This binding is registered by the star-projected type with no qualifier. A lookup has to
        // request exactly MutableStateFlow<*> to reach it. Adding a second unqualified
        // MutableStateFlow binding would collide with this one.
        module.single<MutableStateFlow<*>> { createEmptyListState(this, it) }
        // The qualifier is the only key for this StateFlow. Lookups must use the same
        // "PlaylistsBySourceState" name string, or they will not find it.
        module.single<StateFlow<*>>(named("PlaylistsBySourceState")) { createSidebarSelectionState(this, it) }
        // Both CoroutineScope bindings are told apart only by their names. A plain lookup of
        // CoroutineScope matches neither of them. Each name resolves to exactly one scope, and
        // that scope is built once and shared by everything that asks for the name.
        module.single<CoroutineScope>(named("SiblingTagsScope")) { createDefaultCoroutineScope(this, it) }
        module.single<CoroutineScope>(named("SidebarSelectionScope")) { createBackgroundCoroutineScope(this, it) }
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
        // Each lookup creates a new SyncMergeViewModel, so leftover state from a previous review
        // cannot reach the next one.
        module.factory<SyncMergeViewModel> { provideReviewViewModel(this, it) }
        module.single<IgnoredChangesViewModel> { provideSyncSettingsViewModel(this, it) }
        module.single<ChangeReviewOpener> { provideSyncResolveViewModel(this, it) }
        // TagMenuController is a factory, so each caller gets a separate menu state.
        module.factory<TagMenuController> { provideContextMenuState(this, it) }
        module.single<CombineViewModel> { provideCombineViewModel(this, it) }
        module.single<CombineSuggestionsController> { createSyncResolveStore(this, it) }
        module.single<MergeEngine> { createMergeEngine(this, it) }
        module.single<SyncResolver> { createMergeResolveViewModel(this, it) }
        module.single<BusyState> { createPanelState(this, it) }
        module.single<HighlightToggle> { createPanelController(this, it) }
        module.single<TrackQueryUseCase> { createTrackQueryUseCase(this, it) }
        module.single<TrackSyncUseCase> { createTrackSyncUseCase(this, it) }
        module.single<PlaylistPurchaseDemoViewModel> { createStoreDemoViewModel(this, it) }
        module.single<LabelPurchaseDemoViewModel> { createStoreDemoHandler(this, it) }
        module.single<TracksScreenDependencies> { createTracksViewModel(this, it) }
        module.single<TagsViewModel> { createTagFilterViewModel(this, it) }
        module.single<SourceConnectViewModel> { createOnboardingViewModel(this, it) }
        module.single<SettingsViewModel> { createSettingsViewModel(this, it) }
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
        // Every binding here is keyed by its declared type argument, not by the builder's name.
        // Anything else resolves these instances through that type.
        module.single<SleepPolicy> { bindPlaybackController(this, it) }
    }
}
