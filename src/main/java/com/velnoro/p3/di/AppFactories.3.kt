package com.velnoro.p3.di

import com.velnoro.p3.wiring.BackgroundWiring
import com.velnoro.p3.wiring.FilterBinding
import com.velnoro.p3.wiring.SearchBinding
import com.velnoro.p3.data.filtering.FilterRepositoryImpl
import com.velnoro.p3.domain.capture.CaptureSearchService
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.filtering.LibraryFilterSource
import com.velnoro.p3.domain.library.SessionStore
import com.velnoro.p3.domain.library.TagFilterRepository
import com.velnoro.p3.domain.library.TrackRepository
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.domain.sync.live.LiveSyncListener
import com.velnoro.p3.platform.search.SearchEngine
import com.velnoro.p3.platform.search.SearchSession
import com.velnoro.p3.platform.search.SearchRepository
import com.velnoro.p3.platform.search.TrackMatcher
import com.velnoro.p3.ui.components.filters.FilterCatalogFlows
import com.velnoro.p3.ui.components.filters.VisibleFilterColumns
import com.velnoro.p3.ui.components.filters.tags.TagColumns
import com.velnoro.p3.ui.components.tagdetails.TagDetailsStateHolder
import com.velnoro.p3.ui.filterstate.FilterStateHolder
import com.velnoro.p3.ui.screens.preview.PreviewViewModel
import com.velnoro.app.ui.screens.tracks.playlist.PlaylistViewModel
import com.velnoro.p3.ui.screens.universalsearch.UniversalSearchViewModel
import com.velnoro.p3.ui.tags.TagSuggestionCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

object AppFactories {

    /**
     * Each call opens a new session from the shared engine, so sessions are not reused unless the
     * binding caches them.
     */
    private fun provideSearchSession(scope: Scope, holder: ParametersHolder): SearchSession =
        scope.get<SearchEngine>().session()

    private fun provideSearchViewModel(scope: Scope, holder: ParametersHolder): UniversalSearchViewModel =
        UniversalSearchViewModel(
            scope.get(), scope.get(), scope.get(),
            scope.get(), scope.get(), scope.get(),
            scope.get(), scope.get(), scope.get(),
        )

    private fun provideSearchScreen(scope: Scope, holder: ParametersHolder): PreviewViewModel =
        PreviewViewModel(scope.get(), scope.get(), scope.get())

    /**
     * The last dependency is optional. It resolves to null when nothing is bound instead of
     * failing the lookup.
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

    private fun provideSearchProvider(scope: Scope, holder: ParametersHolder): TrackMatcher =
        TrackMatcher(
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
        )

    private fun provideCaptureController(scope: Scope, holder: ParametersHolder): CaptureSearchService =
        CaptureSearchService(scope.get(), scope.get(), scope.get())

    private fun provideFilteringRepository(scope: Scope, holder: ParametersHolder): LibraryFilterSource =
        FilterRepositoryImpl(
            scope.get(), scope.get(), scope.get(),
            scope.get(), scope.get(),
        )

    private fun provideFilterController(scope: Scope, holder: ParametersHolder): FilterCatalogFlows =
        FilterCatalogFlows(scope.get())

    /**
     * Returns the VisibleFilterColumns object itself, so every resolution gives the same instance.
     */
    private fun provideDefaultFilter(scope: Scope, holder: ParametersHolder): VisibleFilterColumns =
        VisibleFilterColumns

    // The column set is looked up through the VisibleFilterColumns binding.
    private fun provideTracksFilterState(scope: Scope, holder: ParametersHolder): FilterStateHolder =
        FilterStateHolder(
            scope.get(), scope.get<VisibleFilterColumns>(), "tracks", scope.get(),
        )

    /**
     * Tag filters use the fixed TagColumns set and the "tags" key. This keeps their state apart
     * from the track filters, which use "tracks".
     */
    private fun provideTagsFilterState(scope: Scope, holder: ParametersHolder): FilterStateHolder =
        FilterStateHolder(
            scope.get(), TagColumns, "tags", scope.get(),
        )

    private fun provideSourceState(scope: Scope, holder: ParametersHolder): FilterBinding =
        FilterBinding(scope.get(), scope.get(), scope.get())

    private fun provideSourceBrowser(scope: Scope, holder: ParametersHolder): SearchBinding =
        SearchBinding(
            scope.get(), scope.get(),
            scope.get(), scope.get(),
            scope.get(),
        )

    private fun provideSourceController(scope: Scope, holder: ParametersHolder): BackgroundWiring =
        BackgroundWiring(
            scope.get(), scope.get(), scope.get(),
            scope.get(), scope.get(), scope.get(),
            scope.get(), scope.get(), scope.get(),
            scope.get(), scope.get(),
        )

    /**
     * The coroutine scope is resolved by the "AppScope" qualifier, so the holder's work runs in
     * that scope, not in one made for this instance.
     */
    private fun provideAppSyncState(scope: Scope, holder: ParametersHolder): TagDetailsStateHolder =
        TagDetailsStateHolder(
            scope.get(),
            scope.get<CoroutineScope>(named("AppScope")),
            scope.get(),
            scope.get(),
        )

    private fun provideTrackRepository(scope: Scope, holder: ParametersHolder): TrackRepository =
        TrackRepository(scope.get())

    private fun provideSessionStore(scope: Scope, holder: ParametersHolder): SessionStore =
        SessionStore(scope.get())

    private fun provideTagFilterRepository(scope: Scope, holder: ParametersHolder): TagFilterRepository =
        TagFilterRepository(scope.get())

    /**
     * The coroutine scope is made here for each view model rather than resolved from the
     * container, so its work is not cancelled together with any named scope. It has a
     * SupervisorJob, so one failed child does not cancel the others.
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
     * Each call makes a new flow that starts empty. Callers share one list only if this is bound
     * as a single instance; otherwise the collector writing it and the readers would see different
     * flows.
     */
    private fun createEmptyListState(scope: Scope, holder: ParametersHolder): MutableStateFlow<List<Tag>> =
        MutableStateFlow(emptyList())

    /**
     * Eagerly starts sharing as soon as this is built, so the map is kept up to date even with no
     * collectors. Until the first value arrives, readers see an empty map. The sharing coroutine
     * lives as long as the "SidebarSelectionScope" scope.
     */
    private fun createSidebarSelectionState(scope: Scope, holder: ParametersHolder): StateFlow<Map<String, List<Tag>>> {
        val source = scope.get<MutableStateFlow<List<Tag>>>()
        return TrackTagsFlow(source)
            .stateIn(
                scope.get(named("SidebarSelectionScope")),
                kotlinx.coroutines.flow.SharingStarted.Eagerly,
                emptyMap(),
            )
    }

    /**
     * Dispatchers.Default with a SupervisorJob, so one failing child coroutine does not cancel its
     * siblings or the scope.
     */
    private fun createDefaultCoroutineScope(scope: Scope, holder: ParametersHolder): CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Built the same way as the default scope but as a separate instance, so cancelling one leaves
     * the other running.
     */
    private fun createBackgroundCoroutineScope(scope: Scope, holder: ParametersHolder): CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Keys have the form "<source type>:<source id>:<tag id>".
    private fun findTagByKey(flow: MutableStateFlow<List<Tag>>, key: String): Tag? =
        flow.value.firstOrNull { tag ->
            tag.source.source.type.name + ":" + tag.source.source.id + ":" + tag.id == key
        }

    /**
     * Starts collecting RankedTagsCollector into the shared tag list before building the cache, so
     * the list is already being filled by the time lookups run. The launched job is tied to the
     * "SiblingTagsScope" scope, not to the returned cache, so it keeps running after the cache is
     * dropped until that scope is cancelled.
     */
    private fun provideSiblingTagsViewModel(scope: Scope, holder: ParametersHolder): TagSuggestionCache {
        val selectedSingleTag = scope.get<MutableStateFlow<List<Tag>>>()
        scope.get<CoroutineScope>(named("SiblingTagsScope")).launch {
            RankedTagsCollector(scope, selectedSingleTag).collect()
        }
        val cache = TagSuggestionCache(
            tagRepository = scope.get(),
            cacheScope = scope.get(named("SiblingTagsScope")),
            getTagByKey = { key -> findTagByKey(selectedSingleTag, key) },
        )
        // startObserving is called here, so every cache this factory returns is already observing
        // when the caller gets it.
        cache.startObserving()
        return cache
    }
}
