package com.velnoro.p3.app.background

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class FeedbackPrompt(
    private val playbackStatus: BackgroundCondition?,
) {
    /**
     * Evaluated once at construction; nothing here updates visibility when the condition changes
     * later.
     */
    private val mutableVisible = MutableStateFlow(shouldShow())

    val visible: StateFlow<Boolean> = mutableVisible.asStateFlow()

    private var onConfirm: (() -> Unit)? = null
    private var onDismiss: (() -> Unit)? = null

    fun confirm() {
        // Does nothing while no confirm action is set.
        val action = onConfirm ?: run { return }
        action()
    }

    fun dismiss() {
        // Does nothing while no dismiss action is set.
        val action = onDismiss ?: return
        action()
    }

    /**
     * True only when a condition is present and it is not active; no condition means false.
     */
    private fun shouldShow(): Boolean = playbackStatus?.isActive()?.not() ?: false

}
