package com.velnoro.trackmatch.ui.shell.combine

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import com.velnoro.p3.domain.combine.CombineMatch
import com.velnoro.p3.domain.combine.CombineState
import com.velnoro.p3.domain.combine.MatchKey
import com.velnoro.app.ui.shell.dialogs.CombineListCandidate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Builds a [CombineReviewMatching] for the supplied title + candidates.
 *
 * - Matching is active only when [callbacks] is non-null, its enabled
 *   flag is set AND the candidate set has 2+ entries.
 * - While active, the title is registered via
 *   [CombineReviewCallbacks.openReview], keyed on the title and the
 *   joined candidate ids. On disposal it is closed via
 *   [CombineReviewCallbacks.closeReview], but only when [enabled] is `true`.
 * - Reads the states + progress flows so per-track rows and the
 *   progress display pick up state changes.
 *
 * When inactive, returns [CombineReviewMatching.Empty] carrying only the
 * play-track callback.
 */
@Composable
fun rememberCombineReviewMatching(
    callbacks: CombineReviewCallbacks?,
    title: String,
    candidates: List<CombineListCandidate>,
    enabled: Boolean = true,
): CombineReviewMatching {
    // With no callbacks this collects a constant false flow, so the collectAsState call happens on
    // every composition either way.
    val enabledFlag by (callbacks?.enabled ?: defaultEnabled).collectAsState()
    val hasMatchableSource = candidates.size >= 2
    val active = callbacks != null && enabledFlag && hasMatchableSource

    val candidateLabel = candidates.joinToString(",") { it.id }
    val callbacksState = rememberUpdatedState(callbacks)
    // Keying on the joined candidate ids rather than the list means an equal candidate set in a
    // new list instance does not close and reopen the review.
    DisposableEffect(active, title, candidateLabel) {
        // Read through rememberUpdatedState so a new callbacks instance with the same keys does
        // not restart the effect; close goes to the instance captured at open.
        val current = callbacksState.value
        if (active && current != null) {
            current.openReview(title, candidates)
        }
        onDispose {
            // The enabled parameter is read when the effect is created, so a value that changes
            // later does not affect this disposal; with enabled false the review opened above is
            // never closed here.
            if (active && current != null && enabled) {
                current.closeReview(title)
            }
        }
    }

    // The progress flow is rebuilt only when callbacks, title or active change, so collection is
    // not restarted on every recomposition.
    val progressFlow = remember(callbacks, title, active) {
        if (active) callbacks!!.progress(title) else emptyFlow<CombineMatch>()
    }
    val progress by progressFlow.collectAsState(initial = CombineMatch())
    val states by (callbacks?.states ?: defaultStates).collectAsState()

    return if (active) {
        CombineReviewMatching(
            enabled = true,
            states = states,
            progress = progress,
            onAction = callbacks!!.onAction,
            onPlayTrack = callbacks.onPlayTrack,
        )
    } else {
        // The play-track callback stays available even when matching is inactive, for example with
        // a single candidate or the enabled flag off.
        CombineReviewMatching.Empty.copy(onPlayTrack = callbacks?.onPlayTrack)
    }
}

// Fallback flows collected when no callbacks are supplied.
private val defaultEnabled: StateFlow<Boolean> = MutableStateFlow(false)
private val defaultStates: StateFlow<Map<MatchKey, CombineState>> = MutableStateFlow(emptyMap())
