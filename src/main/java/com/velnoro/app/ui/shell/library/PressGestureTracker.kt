/*
 * Emits press interactions for one gesture while waiting for its release. A delayed job shows the
 * press after a short wait, and the gesture's end then decides whether to emit Release or Cancel.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PressGestureTracker(
    private val gestureScope: PressGestureScope,
    private val source: MutableInteractionSource,
    private val press: PressInteraction.Press,
) {
    suspend fun runInScope(scope: CoroutineScope) {
        val delayJob = scope.launch { PressIndicatorDelay(source, press).runInScope(this) }
        val success = gestureScope.tryAwaitRelease()
        // The job is still active when the gesture ends before the delay. A cancelled quick press
        // then emits nothing, and a quick tap emits Press followed at once by Release.
        if (delayJob.isActive) {
            delayJob.cancel()
            if (!success) {
                return
            }
            source.emit(press)
        }
        source.emit(
            if (success) {
                PressInteraction.Release(press)
            } else {
                PressInteraction.Cancel(press)
            },
        )
    }
}
