/*
 * Shows the compact match-check sheet for one track being combined, or closes at once when there
 * is no handler. It reads the playing text from a composition local and builds the sheet model
 * from the handler's dialog state and combine options. It also flattens the candidate tracks into
 * one list. Sheet actions and cover-art requests look candidates up in that list by source id,
 * while the key "yours" stands for the user's own track from the handler's dialog state.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.platform.search.FoundPlatformTrack
import com.velnoro.music.ui.designsystem.icons.SourceKindMapper
import com.velnoro.trackmatch.ui.shell.combine.CombineReviewMatching
import com.velnoro.trackmatch.ui.shell.combine.TrackMatchAction
import com.velnoro.trackmatch.ui.shell.combine.buildMatchCheck
import com.velnoro.trackmatch.ui.shell.combine.getPlayingTrackLocal
import com.velnoro.trackmatch.ui.shell.combine.toTrackMatchAction
import com.velnoro.p3.ui.shell.compact.combine.MatchCheckAction
import com.velnoro.p3.ui.shell.compact.combine.MatchCheckSheet
import com.velnoro.app.ui.shell.dialogs.CombineListsDialog

@Composable
fun CompactMatchCheck(
    handler: TrackCombineHandler?,
    matching: CombineReviewMatching,
    onDone: () -> Unit,
) {
    if (handler == null) {
        // With no handler there is nothing to show, so onDone runs once from an effect rather than
        // during composition, and nothing is drawn.
        LaunchedEffect(Unit) { onDone() }
        return
    }
    val playingState = getPlayingTrackLocal.current.collectAsState()
    val sourceLabel = SourceKindMapper.label(handler.trackState.source)
    val listTrack = handler.dialogState
    val opts = handler.combineOptions
    val playingText = stateText(playingState)
    // The model is rebuilt only when one of these four keys changes; a new playing text, for
    // example, refreshes the play state shown.
    val matchCheck = remember(listTrack, opts, playingText, sourceLabel) {
        buildMatchCheck(listTrack, handler.suggestionId, sourceLabel, opts, playingText, matching.onPlayTrack != null)
    }
    // Order matters for lookups: the found track comes first, then rejected tracks, then store
    // offers, so if two share an id the earlier one wins.
    val list = listOfNotNull(opts.foundTrack) + opts.rejected + opts.storeOffers.map { it.track }
    val onAction = remember(handler, matching, onDone, list) {
        { action: MatchCheckAction -> handleAction(handler, matching, onDone, list, action) }
    }
    MatchCheckSheet(matchCheck, onAction) { trackKey, modifier -> CoverArt(handler, list, trackKey, modifier) }
}

private fun handleAction(
    handler: TrackCombineHandler,
    matching: CombineReviewMatching,
    onDone: () -> Unit,
    list: List<FoundPlatformTrack>,
    action: MatchCheckAction,
) {
    when (action) {
        is MatchCheckAction.ButtonAction -> {
            handler.dispatchAction(action.kind.toTrackMatchAction(), matching)
            onDone()
        }
        is MatchCheckAction.TogglePlayAction -> {
            // Play toggles leave the sheet open; the user's own track plays through
            // matching.onPlayTrack and does nothing when it has no id or that callback is null.
            if (action.trackKey == "yours") {
                val id = handler.dialogState.trackId
                if (id != null) {
                    matching.onPlayTrack?.invoke(id)
                }
            } else {
                findTrackById(list, action.trackKey)?.let { handler.dispatchAction(TrackMatchAction.Play, matching, it) }
            }
        }
        is MatchCheckAction.BuyAction -> {
            findTrackById(list, action.trackKey)?.let { handler.dispatchAction(TrackMatchAction.Buy, matching, it) }
        }
        is MatchCheckAction.UseRejectedAction -> {
            findTrackById(list, action.trackKey)?.let { handler.dispatchAction(TrackMatchAction.UseRejected, matching, it) }
            // The sheet closes even when the key matches no candidate and nothing was dispatched.
            onDone()
        }
        MatchCheckAction.DismissAction -> onDone()
    }
}

@Composable
private fun CoverArt(
    handler: TrackCombineHandler,
    list: List<FoundPlatformTrack>,
    trackKey: String,
    modifier: Modifier,
) {
    val item: ImageItem? = if (trackKey == "yours") {
        handler.dialogState.artwork
    } else {
        findTrackById(list, trackKey)?.let { track ->
            track.coverUrl?.let { ImageItem.RemoteUrlItem(it) } ?: track.coverPath?.let { ImageItem.FileImageItem(it) }
        }
    }
    CombineListsDialog.combineListTrackArtwork(item, modifier)
}

private fun findTrackById(list: List<FoundPlatformTrack>, id: String): FoundPlatformTrack? {
    return list.firstOrNull { it.idAtSource == id }
}

private fun stateText(state: State<String?>): String? {
    return state.value
}
