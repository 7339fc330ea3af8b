/*
 * A task that waits three seconds and then sets a shared Compose state to true; if its coroutine
 * is cancelled during the wait, the state stays unchanged.
 */
package com.velnoro.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

private val DelayDuration = 3.seconds

/**
 * Waits three seconds, then sets [openState] to true.
 */
internal class ThreeSecondDelay(private val openState: MutableState<Boolean>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(DelayDuration)
        openState.value = true
    }
}
