/*
 * Emits the given Press interaction after 100 ms. PressGestureTracker cancels this when the
 * gesture ends sooner.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class PressIndicatorDelay(
    private val source: MutableInteractionSource,
    private val press: PressInteraction.Press,
) {
    suspend fun runInScope(scope: CoroutineScope) {
        delay(100L)
        source.emit(press)
    }
}
