package com.velnoro.app.ui.shell.sidebar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import com.velnoro.p3.data.room.LibraryDatabase
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The sidebar's definitions, for the ui module to take in with includes(sidebarDefinitions); each
 * is built as AppFactories builds it.
 */
val sidebarDefinitions = module {
    // The sidebar's own work runs on this scope: a failed child does not cancel the others, and it
    // ends with the AppScope it belongs to.
    single<CoroutineScope>(named("SidebarSelectionScope")) {
        CoroutineScope(SupervisorJob(get<CoroutineScope>(named("AppScope")).coroutineContext[Job]) + Dispatchers.Default)
    }
    single {
        ShellSidebarController(
            sourceStore = get(),
            tagRepository = get(),
            filterRepository = get(),
            feedback = get(),
            snackbar = get(),
            repository = get(),
            appScope = get(named("SidebarSelectionScope")),
            captureStore = get(),
            featureFlags = get(),
        )
    }
    // The pinned lists, as AppFactories builds them: keys saved through the preferences, each
    // resolved through the database's source instances and link groups.
    single {
        SidebarController(
            repository = get(),
            source = SidebarKeyResolver(get<LibraryDatabase>().sourceInstanceDao, get<LibraryDatabase>().linkGroupDao),
            scope = get(named("AppScope")),
        )
    }
    // The account footer's view model, as AppFactories builds it (its sign-in and supporter dialogs).
    single {
        SidebarViewModel(
            settings = get(),
            scope = get(named("AppScope")),
            library = get(),
            collectionSync = get(),
            billingService = get(),
            billingEvents = get(),
            billingPolicy = get(),
            billing = get(),
            authCallbacks = get(named("billingEventStream")),
        )
    }
}
