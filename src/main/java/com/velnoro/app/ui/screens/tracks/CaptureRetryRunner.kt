package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.capture.CaptureRecorder
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

/**
 * Re-submits a capture. The capture's in-flight entry is cleared whether the
 * retry succeeds, fails or throws; a failed retry is then reported through
 * the feedback sink (keyed capture-retry-failed:<id>).
 */
private class CaptureRetryRunner(
    private val captureRecorder: CaptureRecorder,
    private val capturemId: String,
    private val viewModel: TrackListViewModel,
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        val result = try {
            captureRecorder.retry(capturemId)
        } finally {
            // Runs even when retry throws, so the id is removed from the in-flight set. An
            // exception then skips the report below.
            viewModel.captureInFlight()
                .update { set -> set - capturemId }
        }
        // Only a returned failure is reported here, after the in-flight entry is already cleared.
        if (result.isFailure) {
            // With no feedback sink, the failure is not reported.
            viewModel.feedbackSink()?.send(
                FeedbackMessage(
                    dedupeKey = "capture-retry-failed:$capturemId",
                    message = "Couldn't reach Tangle. Try again later.",
                    dismissible = false,
                    intent = FeedbackIntent.WARNING,
                    allowDuplicate = true,
                ),
            )
        }
    }
}
