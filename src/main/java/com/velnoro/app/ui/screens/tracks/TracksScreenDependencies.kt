/*
 * Collects the repositories, view models, controllers and analytics tracker given at construction,
 * exposing them as public properties except preferences and analysisRepository, which stay
 * private. Two helpers are built once when the object is created: a TagOperations over
 * libraryRepository and a CompactLongPredicate. trackScreen forwards a screen name to the
 * analytics tracker.
 */
package com.velnoro.app.ui.screens.tracks

import com.velnoro.app.PlayerViewModel
import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.domain.analysis.AnalysisRepository
import com.velnoro.p3.domain.core.PreferenceRepository
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.ui.filterstate.FilterStateHolder
import com.velnoro.p3.ui.menus.TagMenuController
import com.velnoro.app.ui.screens.tracks.playlist.PlaylistViewModel
import com.velnoro.p3.ui.screens.tracks.tagging.TagOperations
import com.velnoro.p3.ui.components.matching.TrackMatchHandler
import com.velnoro.player.ui.shell.compact.CompactLongPredicate
import com.velnoro.p3.playback.queue.PlaybackQueueController

class TracksScreenDependencies(
    val libraryRepository: TagRepository,
    private val preferences: PreferenceRepository,
    val analytics: AnalyticsTracker,
    val feedbackSender: FeedbackSink,
    val appServices: PlayerViewModel,
    val displayState: FilterStateHolder,
    val tracksNavigator: TrackListViewModel,
    val playlistActions: PlaylistViewModel,
    val trackSelection: TrackMatchHandler,
    val contextMenu: TagMenuController,
    private val analysisRepository: AnalysisRepository,
    val playbackQueue: PlaybackQueueController,
) {
    /**
     * Uses the same libraryRepository instance passed to the constructor rather than taking its
     * own.
     */
    val trackDataSource: TagOperations = TagOperations(libraryRepository)
    val compactLayout: CompactLongPredicate = CompactLongPredicate()

    /**
     * With no argument the name defaults to "Tracks", so trackScreen() reports "Tracks".
     */
    fun trackScreen(screen: String = "Tracks") {
        analytics.trackScreen(screen)
    }
}
