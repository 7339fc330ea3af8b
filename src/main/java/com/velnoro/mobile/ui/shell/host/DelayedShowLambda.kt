package com.velnoro.mobile.ui.shell.host

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Waits four seconds, then sets [state] to true.
 */
private class DelayedShowLambda(
    private val state: MutableState<Boolean>,
) {
    /**
     * The scope parameter is not used; cancelling the calling coroutine during the delay leaves
     * state unchanged.
     */
    suspend fun runSuspend(scope: CoroutineScope) {
        delay(4000L)
        state.value = true
    }
}
