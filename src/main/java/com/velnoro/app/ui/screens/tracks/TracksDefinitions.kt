package com.velnoro.app.ui.screens.tracks

import com.velnoro.app.ui.shell.sidebar.ShellSidebarController
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.repository.TrackRepository
import com.velnoro.p3.ui.menus.TagMenuController
import com.velnoro.p3.ui.tags.TagSuggestionCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import com.velnoro.p3.domain.tags.TagFilterRepository
import com.velnoro.p3.ui.components.tagdetails.TagDetailsStateHolder
import com.velnoro.p3.ui.screens.tags.TagListViewModel
import com.velnoro.p3.ui.screens.tags.TagsViewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The tracks part's definitions, for the ui module to take in with includes(tracksDefinitions);
 * each is built as AppFactories builds it.
 */
val tracksDefinitions = module {
    // The paged reads of the tracks table.
    single { TrackRepository(get()) }

    // The library's tracks table.
    single {
        TrackListViewModel(
            libraryRepository = get(),
            trackRepository = get(),
            filterRepository = get(),
            filterState = get(),
            sourceRepository = get(),
            backgroundSync = getOrNull(),
            feedbackSink = getOrNull(),
            appScope = get(named("AppScope")),
            sourceObserver = get(),
            // The sources the sidebar shows open.
            expandedSourceNames = getOrNull<ShellSidebarController>()?.expandedSourceNames ?: MutableStateFlow(emptySet()),
        )
    }

    // The lists the tag menus suggest, looked up by "type:source:id" among the ranked lists.
    single {
        val ranked = MutableStateFlow<List<Tag>>(emptyList())
        val scope = get<CoroutineScope>(named("AppScope"))
        scope.launch { get<TagRepository>().rankedTags.collect { ranked.value = it } }
        TagSuggestionCache(get(), scope, { key ->
            ranked.value.firstOrNull { "${it.source.source.type.name}:${it.source.source.id}:${it.id}" == key }
        }).also { it.startObserving() }
    }
    factory { TagMenuController(get(), get()) }

    // What the library's screens take together: the repositories, the player, the filters, the
    // tracks table, the open playlist, the search's track matches, the menus and the queue.
    single {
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
    }

    // The tags screen: its lists searched, sorted and counted (TagListViewModel), and what the
    // screen holds together (TagsViewModel), as AppFactories builds them.
    single { TagFilterRepository(get()) }
    single {
        TagListViewModel(
            tagFilterRepository = get(),
            filterStateHolder = get(named("TagFilterViewModel")),
            tagRepository = get(),
            preferencesStore = get(),
            analyticsTracker = get(),
            sourceObserver = get(),
        )
    }
    single {
        TagsViewModel(
            tagRepository = get(),
            settings = get(),
            scope = get(named("AppScope")),
            analytics = get(),
            navigator = get(),
            dispatcher = get(named("TagFilterViewModel")),
            tagFilter = get(),
            componentState = TagDetailsStateHolder(get(), get(named("AppScope"))),
            menuState = get(),
        )
    }
}
