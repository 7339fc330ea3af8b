package com.velnoro.p3.ui.shell.search

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize

/**
 * Initial-pass detector that waits for the first pointer-down and fires
 * [onTapOutside] when its position falls outside [bounds]. Nothing fires
 * while [popoverSize] is still [IntSize.Zero].
 *
 * Runs inside the [androidx.compose.ui.input.pointer.PointerInputScope]
 * coroutine block; the down event is read with
 * [androidx.compose.foundation.gestures.awaitFirstDown].
 */
internal suspend fun androidx.compose.ui.input.pointer.PointerInputScope.detectTapOutside(
    bounds: IntRect,
    popoverSize: MutableState<IntSize>,
    onTapOutside: () -> Unit,
) {
    awaitPointerEventScope {
        // Initial pass sees the down before children consume it, so taps on other controls still
        // count as outside.
        val down = awaitFirstDown(pass = PointerEventPass.Initial)
        // A zero size means the popover has not been measured yet, so its bounds cannot be
        // trusted.
        if (popoverSize.value != IntSize.Zero) {
            val x = down.position.x
            val y = down.position.y
            // Right and bottom edges are exclusive, matching IntRect; a tap exactly on them counts
            // as outside.
            val inside = x >= bounds.left && x < bounds.right &&
                y >= bounds.top && y < bounds.bottom
            if (!inside) onTapOutside()
        }
    }
}
