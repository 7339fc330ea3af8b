package com.velnoro.p3.playback

import com.velnoro.app.PlayerViewModel
import com.velnoro.p3.domain.playback.PlaybackEvents
import com.velnoro.p3.data.room.DatabaseLocation
import com.velnoro.p3.domain.playback.browsersession.BrowseOrder
import com.velnoro.p3.domain.playback.browsersession.BrowserSession
import com.velnoro.p3.domain.playback.stream.StreamResolver
import com.velnoro.p3.platform.playon.NetworkClient
import com.velnoro.p3.platform.playon.NetworkMonitor
import com.velnoro.p3.playback.playon.PlayOnController
import com.velnoro.p3.playback.queue.PlaybackQueueController
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The player's part of playbackModule (which registers the file player and the remote control):
 * what decides how each source plays, PlayerViewModel over them and the queue, and Play On (this
 * device's line to the account's other devices through the program's server), as AppFactories
 * builds them.
 */
val playbackDefinitions = module {
    single { PlaybackEvents.create() }
    single { StreamResolver() }
    single { BrowserSession() }
    single(createdAtStart = true) { BrowseOrder(File(DatabaseLocation.dataFolder(), "browser-session.json"), get()) }
    single {
        PlayerViewModel(
            playbackController = get(),
            feedbackReporter = get(),
            analytics = get(),
            trackAnalyzer = get(),
            preferences = get(),
            playbackEvents = get(),
            trackSyncer = get(),
            metadataSyncer = get(),
            remoteBridge = get(),
            streamResolver = get(),
            browserSession = get(),
        )
    }
    single {
        PlaybackQueueController(
            playerViewModel = get(),
            tagRepository = get(),
            playbackPreferences = get(),
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
        )
    }
    single { NetworkClient(get(), get(named("AppScope"))) }
    single { NetworkMonitor(get(), get()) }
    single {
        PlayOnController(get(), get(), get(), get(), get(), get(), CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate), get())
    }
}
