package com.velnoro.p3.domain.feedback

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

typealias FeedbackCenter = FeedbackSink
typealias FeedbackCoordinator = FeedbackSink
typealias FeedbackStore = FeedbackSink

/**
 * The notifications on screen, oldest first. A message whose id is already shown takes that
 * message's place; post, send, submit, report, emit and publish are show under the callers' other
 * names.
 */
class FeedbackSink {
    private val state = MutableStateFlow<List<FeedbackMessage>>(emptyList())
    val feedbacks: StateFlow<List<FeedbackMessage>> = state.asStateFlow()

    fun show(message: FeedbackMessage) = state.update { shown ->
        if (shown.none { it.id == message.id }) shown + message else shown.map { if (it.id == message.id) message else it }
    }

    fun dismiss(id: String) = state.update { shown -> shown.filterNot { it.id == id } }

    fun post(message: FeedbackMessage) = show(message)
    fun send(message: FeedbackMessage) = show(message)
    fun submit(message: FeedbackMessage) = show(message)
    fun report(message: FeedbackMessage) = show(message)
    fun emit(message: FeedbackMessage) = show(message)
    fun publish(message: FeedbackMessage) = show(message)
}
