/*
 * Keeps a heavyweight web view out of sight while the rendered playback screen switches, and flags
 * when its measured size is changing. A new playback state is held as pending and gets a new hide
 * request id. The web view is reported invisible while a state is pending. Once onHideApplied
 * confirms that id, or 250 ms pass, the pending state becomes the rendered one.
 */
package com.velnoro.p3.ui.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.IntSize
import com.velnoro.app.PlayerViewModel.PlaybackState
import kotlinx.coroutines.delay

// A changed playback state is held as pending until the web view has been hidden
// for the matching request; only then does the rendered screen switch over.
@Composable
internal fun rememberHeavyweightPlayerScreenTransition(
    playbackState: PlaybackState,
    isHidden: Boolean
): HeavyweightPlayerTransitionState {
    var renderedScreenState by remember { mutableStateOf(playbackState) }
    var pendingScreenState by remember { mutableStateOf<PlaybackState?>(null) }
    var hideRequestId by remember { mutableStateOf(0) }
    var appliedHideRequestId by remember { mutableStateOf(0) }

    LaunchedEffect(playbackState) {
        // When the rendered state is not a known kind, the new state is shown at once with no hide
        // cycle.
        if (!renderedScreenState.isKnownState()) {
            renderedScreenState = playbackState
            pendingScreenState = null
        } else if (playbackState != renderedScreenState) {
            pendingScreenState = playbackState
            // Each differing change gets a fresh id, so after two quick changes (id 2) a late
            // onHideApplied(1) no longer counts.
            hideRequestId += 1
        } else {
            // Returning to the rendered state drops the pending swap; the id stays bumped.
            pendingScreenState = null
        }
    }

    LaunchedEffect(renderedScreenState, pendingScreenState, hideRequestId) {
        if (!renderedScreenState.isKnownState() || pendingScreenState == null || hideRequestId == 0) return@LaunchedEffect
        // Fallback for a missing acknowledgement; a change to any key cancels this effect and
        // restarts the wait.
        delay(250)
        if (appliedHideRequestId < hideRequestId) {
            appliedHideRequestId = hideRequestId
        }
    }

    LaunchedEffect(pendingScreenState, hideRequestId, appliedHideRequestId) {
        val pending = pendingScreenState ?: return@LaunchedEffect
        // Equal ids at 0 mean no hide was ever requested, so nothing swaps.
        if (hideRequestId != 0 && appliedHideRequestId == hideRequestId) {
            renderedScreenState = pending
            pendingScreenState = null
        }
    }

    return HeavyweightPlayerTransitionState(
        renderedScreenState = renderedScreenState,
        isWebViewVisible = !isHidden && pendingScreenState == null,
        hideRequestId = hideRequestId,
        onHideApplied = { requestId ->
            if (requestId == hideRequestId) {
                appliedHideRequestId = requestId
            }
        }
    )
}

// Reports true while the measured size is changing; cleared once the size has stayed the same for 150 ms.
@Composable
internal fun rememberHeavyweightPlayerResizeBlocker(
    measured: IntSize,
    isActive: Boolean
): Boolean {
    var isResizing by remember { mutableStateOf(false) }
    var previousMeasuredSize by remember { mutableStateOf<IntSize?>(null) }

    LaunchedEffect(measured, isActive) {
        if (!isActive) {
            isResizing = false
            // Recording the size while inactive keeps a change made during that time from counting
            // as a resize on reactivation.
            previousMeasuredSize = measured
            return@LaunchedEffect
        }

        val previous = previousMeasuredSize
        previousMeasuredSize = measured
        // The first measurement and an unchanged size never start blocking.
        if (previous == null || previous == measured) return@LaunchedEffect

        isResizing = true
        // Another size change cancels this effect, so isResizing stays true until one size holds
        // for the full 150 ms.
        delay(150)
        if (previousMeasuredSize == measured) {
            isResizing = false
        }
    }

    return isResizing
}

/**
 * Matches the same kinds as isKnownState except PlayingInNewWindow.
 */
internal fun PlaybackState.isSteadyState(): Boolean {
    return this is PlaybackState.PlayingYoutube ||
        this is PlaybackState.PlayingSoundcloud ||
        this is PlaybackState.PlayingSpotify ||
        this is PlaybackState.PlayingTidal ||
        this is PlaybackState.AppleMusicPlaying
}

internal fun PlaybackState.isKnownState(): Boolean {
    return this is PlaybackState.PlayingYoutube ||
        this is PlaybackState.PlayingSoundcloud ||
        this is PlaybackState.PlayingSpotify ||
        this is PlaybackState.PlayingTidal ||
        this is PlaybackState.AppleMusicPlaying ||
        this is PlaybackState.PlayingInNewWindow
}
