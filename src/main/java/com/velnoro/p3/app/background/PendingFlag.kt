package com.velnoro.p3.app.background

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide flag. consumePending lets exactly one caller see a true value, because the check
 * and the clear happen together.
 */
object PendingFlag {
    private val mutablePending = MutableStateFlow(false)

    val pending: StateFlow<Boolean> = mutablePending.asStateFlow()

    /**
     * Returns true if the flag was set, clearing it in the same atomic step.
     */
    fun consumePending(): Boolean = mutablePending.compareAndSet(expect = true, update = false)
}
