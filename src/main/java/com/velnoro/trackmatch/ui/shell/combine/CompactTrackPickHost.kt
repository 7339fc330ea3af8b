/*
 * Builds the phone sheet for picking a platform track from a search state, and sends the sheet's
 * actions back to the caller's callbacks. buildPickState turns the state and the key of the
 * playing track into the sheet model. The host rebuilds that model only when either input changes.
 * Sheet events and artwork requests carry just a track's id at its source, so each one looks the
 * full track up again in state.candidates.
 */
package com.velnoro.trackmatch.ui.shell.combine

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.platform.search.FoundPlatformTrack
import com.velnoro.p3.ui.shell.compact.combine.CompactTrackPickSheet
import com.velnoro.p3.ui.shell.compact.combine.TrackPickAction
import com.velnoro.p3.ui.shell.compact.combine.TrackPickRowUiModel
import com.velnoro.p3.ui.shell.compact.combine.TrackPickSheetUiModel
import com.velnoro.app.ui.shell.dialogs.combineListTrackArtwork

/**
 * The phone host for picking a track on a platform: it maps [TrackPickUiState] to the sheet's
 * [TrackPickSheetUiModel] and maps the sheet's events back to the given callbacks.
 */
@Composable
fun CompactTrackPickHost(
    state: TrackPickUiState,
    onQueryChanged: (String) -> Unit,
    onPick: (FoundPlatformTrack) -> Unit,
    onDismiss: () -> Unit,
    onTogglePlay: (FoundPlatformTrack) -> Unit,
) {
    // The playing key is collected as Compose state, so a change in playback recomposes the host
    // and marks a different row as playing.
    val playingKey by getPlayingTrackLocal.current.collectAsState()
    val sheet = remember(state, playingKey) { buildPickState(state, playingKey) }
    CompactTrackPickSheet(
        uiModel = sheet,
        onAction = { action: TrackPickAction ->
            when (action) {
                is TrackPickAction.QueryChangeAction -> onQueryChanged(action.query)
                is TrackPickAction.PickAction -> {
                    // A key that is no longer among the candidates, for example after a new search
                    // has replaced them, finds no track, so the pick is dropped without calling
                    // onPick.
                    candidateTrack(state, action.key)?.let(onPick)
                }
                is TrackPickAction.TogglePlayAction -> {
                    candidateTrack(state, action.key)?.let(onTogglePlay)
                }
                TrackPickAction.DismissAction -> onDismiss()
            }
        },
        artwork = { key, coverModifier ->
            val track = candidateTrack(state, key)
            val image = when {
                // A cover URL wins over a local cover path. A track with neither, or a key with no
                // candidate, gives a null image to the artwork slot.
                track?.coverUrl != null -> ImageItem.RemoteUrlItem(track.coverUrl!!)
                track?.coverPath != null -> ImageItem.FileImageItem(track.coverPath!!)
                else -> null
            }
            combineListTrackArtwork(image = image, modifier = coverModifier)
        },
    )
}

/** The candidate track whose id at the source is [key], if the search has one. */
private fun candidateTrack(state: TrackPickUiState, key: String): FoundPlatformTrack? =
    state.candidates.firstOrNull { it.track.idAtSource == key }?.track

/**
 * A row is marked playing only when its id at the source equals currentKey.
 */
fun buildPickState(
    state: TrackPickUiState,
    currentKey: String?,
): TrackPickSheetUiModel {
    val source = state.request.source.label
    return TrackPickSheetUiModel(
        title = "Find on $source",
        subtitle = state.request.hint.pickPromptText(),
        query = state.query,
        placeholder = "Search $source or paste a track link",
        hint = "Picking a match on $source · tap a result to use it",
        message = when {
            // A blank query with no results shows no message. Once any rows exist the message is
            // hidden, even while a search is still loading.
            state.loading && state.candidates.isEmpty() -> "Searching $source…"
            !state.loading && state.candidates.isEmpty() && state.query.isNotBlank() ->
                "Nothing found on $source. Try other words or paste a track link."
            else -> null
        },
        rows = state.candidates.map { candidate ->
            TrackPickRowUiModel(
                key = candidate.track.idAtSource,
                title = candidate.track.title ?: "Track ${candidate.track.idAtSource}",
                secondary = listOfNotNull(candidate.track.artist, candidate.track.albumLine())
                    .joinToString(" · ")
                    .takeIf(String::isNotBlank),
                badge = when {
                    // A rejected candidate always shows the rejected badge in place of its
                    // confidence. A confidence of 87 reads "87%", and no confidence gives no
                    // badge.
                    candidate.rejected -> "Marked wrong"
                    else -> candidate.confidence?.let { "$it%" }
                },
                rejected = candidate.rejected,
                playing = currentKey == candidate.track.idAtSource,
            )
        },
    )
}
