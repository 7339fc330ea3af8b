/*
 * Turns failure messages into feedback posts: as a flow collector it routes each emitted string
 * through reportFailure, which can also be called directly.
 */
package com.velnoro.app.ui.shell.settings

import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackSink
import kotlinx.coroutines.flow.FlowCollector

internal class FailureReporter(
    private val sink: FeedbackSink,
) : FlowCollector<String> {
    override suspend fun emit(value: String): Unit {
        reportFailure(value)
    }

    fun reportFailure(
        message: String,
    ): Unit {
        // Every failure uses one fixed id and is marked dismissible.
        sink.submit(
            FeedbackMessage(
                id = "membership-action-failed",
                text = message,
                dismissible = true,
                intent = FeedbackIntent.d,
            )
        )
    }
}
