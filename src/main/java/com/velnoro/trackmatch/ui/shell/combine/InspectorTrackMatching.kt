/*
 * Turns a track-matching provider, read from a composition local, into the inspector panel's
 * status text and single button for one group. Both composables collect the provider's flows and
 * return null when there is no provider, matching is disabled or the group id is null. They also
 * wrap the provider's per-group callbacks. buildInspectorData then picks the message from the
 * group's progress and job flag.
 */
package com.velnoro.trackmatch.ui.shell.combine

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf

import com.velnoro.p3.domain.combine.CombineMatch

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

val LocalInspectorTrackMatching: ProvidableCompositionLocal<InspectorTrackMatchingState?> =
    staticCompositionLocalOf { null }

/**
 * These fallback flows never change. Using them keeps every collectAsState call unconditional, so
 * Compose sees the same sequence of calls whether or not a provider exists.
 */
private val defaultEnabled: StateFlow<Boolean> = MutableStateFlow(false)
private val defaultGroupProgress: StateFlow<Map<Long, CombineMatch>> = MutableStateFlow(emptyMap())
private val defaultJobs: StateFlow<Map<Long, Boolean>> = MutableStateFlow(emptyMap())

@Composable
fun rememberInspectorTrackMatching(groupId: Long?): InspectorTrackMatchingData? {
    val merge = LocalInspectorTrackMatching.current
    val enabledState = (merge?.enabled ?: defaultEnabled).collectAsState()
    val progressState = (merge?.groupProgress ?: defaultGroupProgress).collectAsState()
    val jobsState = (merge?.jobs ?: defaultJobs).collectAsState()

    // This check comes after the collects, because returning earlier would skip collectAsState
    // calls on some compositions.
    if (merge == null || !enabledState.value || groupId == null) {
        return null
    }

    val progress = progressState.value[groupId]
    // An absent key means no job, false means a job that is not cancelling, and true means
    // cancelling; for example, {7 to true} gives group 7 hasJob true and isCancelling true.
    val isJobActive = jobsState.value[groupId]

    // Remembered per provider and group so the callbacks stay the same across recompositions
    val onStop = remember(merge, groupId) { { merge.onStop(groupId) } }
    val onResume = remember(merge, groupId) { { merge.onResume(groupId) } }

    return buildInspectorData(progress, isJobActive != null, isJobActive ?: false, onStop, onResume)
}

@Composable
fun rememberInspectorReviewMatches(groupId: Long?): (() -> Unit)? {
    val merge = LocalInspectorTrackMatching.current
    val enabledState = (merge?.enabled ?: defaultEnabled).collectAsState()
    if (merge == null || !enabledState.value || groupId == null) {
        return null
    }
    // Keyed on both values, so the lambda is rebuilt only when the provider or the group changes.
    return remember(merge, groupId) { { merge.onReview(groupId) } }
}

fun buildInspectorData(
    progress: CombineMatch?,
    hasJob: Boolean,
    isCancelling: Boolean,
    onStop: () -> Unit,
    onResume: () -> Unit,
): InspectorTrackMatchingData? {
    // With no job or no progress yet, the panel offers to start a search through onResume.
    if (!hasJob || progress == null) {
        return InspectorTrackMatchingData(
            status = "Tangle can look for tracks that are missing on some of these platforms.",
            primaryLabel = "Look for missing tracks",
            onPrimary = onResume,
        )
    }

    val platformsLabel = progress.platforms.joinToString(", ") { it.displayName }
    // For example, toReview 3 gives " 3 need a check." and 0 adds nothing.
    val reviewSuffix =
        when (progress.toReview) {
            0 -> ""
            1 -> " 1 needs a check."
            else -> " ${progress.toReview} need a check."
        }

    return when {
        // This is checked first, so a cancelling group with zero tracks still shows nothing.
        progress.total == 0 -> {
            // No tracks to look for
            null
        }

        // Cancelling is checked before running, so a job flagged true shows the stopped text even
        // while progress.running is true.
        isCancelling -> {
            InspectorTrackMatchingData(
                status = "Stopped. Searched ${progress.done} of ${progress.total} tracks on $platformsLabel, found ${progress.found}. Tangle won’t look again until you resume.$reviewSuffix",
                primaryLabel = "Resume looking",
                onPrimary = onResume,
            )
        }

        progress.running -> {
            InspectorTrackMatchingData(
                status = "Looking on $platformsLabel · ${progress.done} of ${progress.total}. Found tracks are added the next time you sync this list.$reviewSuffix",
                primaryLabel = "Stop looking",
                onPrimary = onStop,
            )
        }

        else -> {
            // Neither running nor stopped - show nothing inside inspector panel
            null
        }
    }
}
