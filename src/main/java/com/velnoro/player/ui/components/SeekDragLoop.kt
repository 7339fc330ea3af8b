/*
 * Loops forever over pointer events, turning each move into a time label for that x and its offset
 * in dp; an exit clears the label.
 */
package com.velnoro.player.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

internal suspend fun AwaitPointerEventScope.seekDragLoop(
    duration: PlayerUiState,
    density: Density,
    widthPx: MutableState<Int>,
    label: MutableState<String?>,
    offsetState: MutableState<Dp>,
) {
    while (true) {
        val event = awaitPointerEvent()
        when (event.type) {
            PointerEventType.Move -> {
                val x = event.changes.firstOrNull()?.position?.x ?: continue
                val w = widthPx.value
                // Skips moves until a positive width and duration are known, which also avoids
                // dividing by zero.
                if (w <= 0 || duration.durationMillis <= 0L) continue
                // E.g. x 150 of width 300 with duration 240000 ms gives 0.5, labelled at 120000
                // ms.
                val fraction = (x / w).coerceIn(0f, 1f)
                label.value = formatTime((fraction * duration.durationMillis).toLong())
                offsetState.value = with(density) { x.toDp() }
            }
            PointerEventType.Exit -> label.value = null
            else -> Unit
        }
    }
}
