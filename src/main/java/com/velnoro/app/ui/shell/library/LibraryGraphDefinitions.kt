package com.velnoro.app.ui.shell.library

import com.velnoro.p3.data.graph.flowfield.FlowFieldData
import com.velnoro.p3.domain.graph.flowfield.FlowFieldController
import com.velnoro.p3.domain.graph.flowfield.FlowFieldSource
import com.velnoro.app.ui.screens.tracks.playlist.PlaylistSelectionHolder
import com.velnoro.p3.di.TrackTagsFlow
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.ui.busy.BusyState
import com.velnoro.p3.ui.screens.tracks.presets.FilterStateStore
import com.velnoro.p3.ui.screens.tracks.sidebar.SourceListViewModel
import com.velnoro.planner.ui.screens.graph.GraphViewModel
import com.velnoro.planner.ui.screens.graph.create
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The library's map: its data, its lists and the controller that lays it out (in the "AppScope"
 * scope), the app-wide busy flag that hides it, and the library's view state, which says whether
 * App shows the table or the map. The graph's view model, with the selection it resolves its
 * filter from (the sidebar's source and child, a playlist, a saved filter), as AppFactories builds
 * them.
 */
val graphDefinitions = module {
    single { LibraryStateHolder() }
    single { BusyState() }
    single { FlowFieldData(db = get(), repository = get()) }
    single { FlowFieldSource(repository = get()) }
    single { FlowFieldController(get<FlowFieldData>().source(), get<FlowFieldSource>().dataFlow(), get(named("AppScope"))) }
    single { SourceListViewModel(repository = get(), scope = get(named("SidebarSelectionScope"))) }
    single {
        PlaylistSelectionHolder(
            playlistsBySource = TrackTagsFlow(get<TagRepository>().getRankedTags())
                .stateIn(get(named("SidebarSelectionScope")), SharingStarted.Eagerly, emptyMap()),
            analytics = get(),
        )
    }
    single { FilterStateStore() }
    single {
        GraphViewModel(
            trackRepository = get(),
            filterConverter = get(),
            trackQuery = get(),
            sourceRepository = get(),
            analyticsTracker = get(),
            preferencesRepository = getOrNull(),
            accountSession = create(get()),
            filterState = get(),
            playlistState = get(),
            trackListStore = get(),
            settingsRepository = get(),
        )
    }
}
