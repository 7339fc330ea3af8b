package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.domain.session.SessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.dsl.module

/**
 * The playlists part's definitions, for the ui module to take in with includes(playlistsDefinitions);
 * each is built as AppFactories builds it.
 */
val playlistsDefinitions = module {
    single { SessionStore(get()) }
    // Its own scope, so its work is not cancelled together with a named scope. Nothing follows an
    // open list live here, so it gets no live-sync listener.
    single {
        PlaylistViewModel(
            get(),
            get(),
            get(),
            get(),
            CoroutineScope(SupervisorJob() + Dispatchers.Default),
            getOrNull(),
            getOrNull(),
        )
    }
}
