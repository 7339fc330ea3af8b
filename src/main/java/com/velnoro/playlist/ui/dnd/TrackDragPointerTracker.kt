/*
 * Tracks pointer input on a root layout and feeds it into DragState in window coordinates while a
 * drag is active. onGloballyPositioned keeps the remembered DragOrigin at the root's window
 * position. The pointer loop adds that origin to each local change position. On release it records
 * the final position, then calls DragState.drop.
 */
package com.velnoro.playlist.ui.dnd

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow

/**
 * Remembered so the modifier keeps writing to the same DragOrigin across recompositions.
 */
@Composable
fun rememberTrackDragRootOrigin(): DragOrigin = remember { DragOrigin() }

fun Modifier.trackDragOrigin(origin: DragOrigin): Modifier =
    this.onGloballyPositioned { origin.update(it) }
        .pointerInput(Unit) {
            awaitPointerEventScope {
                while (true) {
                    // The Final pass sees each event after the Initial and Main passes, and
                    // nothing is consumed here.
                    val event = awaitPointerEvent(pass = PointerEventPass.Final)
                    if (!DragState.isActive) continue
                    val offset = origin.offset
                    // Only the first change counts on release; an origin of (0,100) with a change
                    // at (20,30) gives the window point (20,130) before drop runs.
                    if (event.type == PointerEventType.Release) {
                        val change = event.changes.firstOrNull()
                        if (change != null) {
                            DragState.updatePointer(offset + change.position)
                        }
                        DragState.drop()
                    } else {
                        // Each pressed pointer calls updatePointer in turn, so with several
                        // fingers the last one sets startOffset.
                        val pressedChanges = event.changes.filter { it.pressed }
                        pressedChanges.forEach { change ->
                            DragState.updatePointer(offset + change.position)
                        }
                    }
                }
            }
        }


private fun DragOrigin.update(coordinates: LayoutCoordinates) {
    offset = coordinates.positionInWindow()
}
