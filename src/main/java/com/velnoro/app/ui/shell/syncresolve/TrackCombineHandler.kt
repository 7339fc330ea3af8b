/*
 * Builds a track match request from the dialog track's title and artist plus the held suggestion
 * key, and passes it to the matching object given on each call; the request uses no other
 * constructor value.
 */
package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.p3.domain.combine.MatchKey
import com.velnoro.app.ui.shell.dialogs.CombineListTrack
import com.velnoro.p3.platform.search.FoundPlatformTrack
import com.velnoro.trackmatch.ui.shell.combine.CombineReviewMatching
import com.velnoro.trackmatch.ui.shell.combine.TrackMatchActionRequest
import com.velnoro.trackmatch.ui.shell.combine.TrackMatchAction
import com.velnoro.trackmatch.ui.shell.combine.TrackMatchCellModel

/** Turns a track match action into a request for the current suggestion and passes it on. */
class TrackCombineHandler(
    val dialogState: CombineListTrack,
    val trackState: CombineSuggestionList,
    private val combineSuggestion: MatchKey?,
    val combineOptions: TrackMatchCellModel,
    val suggestionId: String?
) {
    fun dispatchAction(
        action: TrackMatchAction,
        matching: CombineReviewMatching,
        track: FoundPlatformTrack? = null
    ) {
        // Without a suggestion key the action is silently dropped and matching is never called.
        val key = combineSuggestion ?: return
        // The candidate stays null unless the caller passes a found track.
        matching.onAction(
            TrackMatchActionRequest(
                action = action,
                key = key,
                trackTitle = dialogState.title,
                trackArtist = dialogState.artist,
                candidate = track
            )
        )
    }
}
