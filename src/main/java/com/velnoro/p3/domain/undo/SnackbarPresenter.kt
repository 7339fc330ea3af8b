package com.velnoro.p3.domain.undo

import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackSink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Shows a message whose action undoes a change. */
object SnackbarPresenter {
    /**
     * Hands [action] to [host] and shows [message] on [sink]; the message's action undoes it.
     * Callers name the sink feedbackSink or sink and the action undoAction or action.
     */
    fun show(
        host: SnackbarHost,
        feedbackSink: FeedbackSink? = null,
        scope: CoroutineScope,
        undoAction: UndoableAction? = null,
        message: FeedbackMessage,
        sink: FeedbackSink = feedbackSink!!,
        action: UndoableAction = undoAction!!,
    ) {
        host.offer(action)
        sink.show(message.copy(onPrimary = { scope.launch { host.undo(action.key) } }))
    }
}
