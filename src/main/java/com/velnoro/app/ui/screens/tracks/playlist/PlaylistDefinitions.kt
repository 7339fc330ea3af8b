package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.api.sharedplaylist.SharedPlaylistApi
import com.velnoro.p3.domain.session.SessionStore
import com.velnoro.p3.domain.sharedplaylist.SharedPlaylistInviteLinks
import com.velnoro.p3.domain.sharedplaylist.SharedPlaylistRepository
import com.velnoro.playlist.ui.shell.sharedplaylist.SharedPlaylistDialogViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.core.qualifier.named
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
    // Shared playlists: the server's client, the invite links the app link router hands on, the
    // lists shared or joined, and the share and join dialogs.
    single { SharedPlaylistApi() }
    single { SharedPlaylistInviteLinks(get()) }
    single { SharedPlaylistRepository(get(), get(), get(), get(), get(), get(named("AppScope"))) }
    single {
        SharedPlaylistDialogViewModel(
            repository = get(),
            inviteLinks = get(),
            authState = get(),
            feedbackReporter = get(),
            scope = get(named("AppScope")),
        )
    }
}
