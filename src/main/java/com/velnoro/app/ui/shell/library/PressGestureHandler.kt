/*
 * Wraps one press gesture in a Press interaction at the given offset. It then runs a
 * PressGestureTracker for that gesture inside its own coroutine scope.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.coroutineScope

internal class PressGestureHandler(
    private val source: MutableInteractionSource,
) {
    suspend fun runWithOffset(scope: PressGestureScope, offset: Offset) {
        val press = PressInteraction.Press(offset)
        // coroutineScope returns only after the launched delay job has finished or been cancelled.
        coroutineScope {
            PressGestureTracker(scope, source, press).runInScope(this)
        }
    }
}
