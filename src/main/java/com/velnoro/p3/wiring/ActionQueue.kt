/*
 * Singleton holding one current PendingAction, observable as a state flow and taken atomically; it
 * also keeps a position starting at zero and an initially empty map of actions keyed by string.
 */
package com.velnoro.p3.wiring

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ActionQueue {
    private val position = MutableStateFlow(0L)
    private val actions = MutableStateFlow<Map<String, PendingAction>>(emptyMap())

    class PendingAction(
        val label: String,
        val onAction: (() -> Unit)?,
    )

    private val mutableCurrent = MutableStateFlow<PendingAction?>(null)
    val current: StateFlow<PendingAction?> = mutableCurrent.asStateFlow()

    /** Returns the current action and atomically resets it to null. */
    fun takeCurrent(): PendingAction? {
        // Reread and retry until compareAndSet succeeds, so a change by another thread between the
        // read and the swap is never lost; a null current just returns null.
        while (true) {
            val value = mutableCurrent.value
            if (mutableCurrent.compareAndSet(value, null)) {
                return value
            }
        }
    }

}
