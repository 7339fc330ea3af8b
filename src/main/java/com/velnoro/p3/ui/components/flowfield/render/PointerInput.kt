/*
 * Turns raw pointer events into camera changes and clicks, keeping the gesture state in local
 * variables across iterations of one endless loop. Each event first goes through the pinch branch,
 * then the pinch-ending branch, and only then is dispatched by its event type. Pan, pinchZoom and
 * zoomAt change the view state directly, and onViewMoved fires only when consumeNotification
 * returns true.
 */
package com.velnoro.p3.ui.components.flowfield.render

import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerType
import com.velnoro.p3.ui.components.flowfield.FlowFieldGraphViewEvents
import com.velnoro.p3.ui.components.flowfield.scene.FlowFieldCamera
import kotlin.math.hypot

/**
 * Suspending pointer loop: drag pans, pinch and scroll zoom, a press requests focus, and a
 * release that did not move past the slop dispatches a click.
 */
suspend fun AwaitPointerEventScope.handlePointerInput(
    viewState: FlowFieldViewState,
    focusRequester: FocusRequester,
    slop: Float,
    events: State<FlowFieldGraphViewEvents>,
    zoomFactor: State<Float>,
    hoveredId: State<String>,
    pressed: State<Boolean>,
    selectedId: State<String>,
) {
    // isPointerDown stays true from a press or pinch until a release leaves no finger down.
    // totalMove marks the gesture as a drag, which stops the release from dispatching a click.
    var isPointerDown = false
    var totalMove = false
    var lastX = 0f
    var lastY = 0f
    // trackedPointerId and lastMoveX/lastMoveY hold the slop origin. lastX/lastY are updated on
    // every move and hold the origin for incremental pan deltas.
    var trackedPointerId: PointerId? = null
    var lastMoveX = 0f
    var lastMoveY = 0f
    // Zero means there is no earlier pinch sample, so the first two-finger event only records its
    // distance.
    var lastPinchDistance = 0f
    var wasPinching = false

    // Nothing inside breaks the loop, so it ends only when the enclosing pointer-input coroutine
    // is cancelled.
    while (true) {
        val event = awaitPointerEvent()
        // Events without changes are skipped.
        val change = event.changes.firstOrNull() ?: continue
        // Size is read on every event, so zoom anchoring uses the current bounds.
        val w = this.size.width.toFloat()
        val h = this.size.height.toFloat()

        // Only pressed pointers count. A pinch uses the first two, and any further fingers are
        // ignored.
        val fingers = event.changes.filter { it.pressed }

        // Pinch: zoom by the ratio of the finger distance to the previous one, around the midpoint.
        if (fingers.size >= 2) {
            val p1 = fingers[0].position
            val p2 = fingers[1].position
            val dist = hypot(p1.x - p2.x, p1.y - p2.y)
            val midX = (p1.x + p2.x) / 2f
            val midY = (p1.y + p2.y) / 2f
            // The zoom ratio is the new distance over the previous one. For example, fingers
            // moving from 100 to 150 apart give a factor of 1.5. The guards skip the first sample
            // and coincident fingers.
            if (lastPinchDistance > 0f && dist > 0f) {
                viewState.pinchZoom(dist / lastPinchDistance, midX, midY, w, h)
            }
            lastPinchDistance = dist
            lastX = midX
            lastY = midY
            isPointerDown = true
            // A pinch marks the gesture as moved, so the final release never counts as a click.
            totalMove = true
            wasPinching = true
            if (viewState.consumeNotification(-1)) events.interactionOf().onViewMoved(null)
            for (c in fingers) c.consume()
            continue
        }

        // When a pinch ends with one finger left, the drag continues from that finger's position.
        if (wasPinching) {
            lastPinchDistance = 0f
            wasPinching = false
            // Re-anchoring on the remaining finger stops the next pan delta from being measured
            // from the old pinch midpoint.
            if (fingers.size == 1) {
                lastX = fingers[0].position.x
                lastY = fingers[0].position.y
                isPointerDown = true
                totalMove = true
                fingers[0].consume()
                continue
            }
        }
        // Any event that is not a pinch clears the pinch baseline, so a later pinch starts fresh.
        lastPinchDistance = 0f

        when (event.type) {
            PointerEventType.Press -> {
                isPointerDown = true
                // A new press starts as a potential click until movement exceeds the slop.
                totalMove = false
                lastX = change.position.x; lastY = change.position.y
                trackedPointerId = change.id
                lastMoveX = change.position.x; lastMoveY = change.position.y
                focusRequester.requestFocus()
                change.consume()
            }
            PointerEventType.Move -> {
                if (isPointerDown) {
                    val dx = change.position.x - lastX
                    val dy = change.position.y - lastY
                    lastX = change.position.x; lastY = change.position.y
                    // When a different pointer drives the move, its previous position becomes the
                    // new slop origin, so switching fingers is not counted as movement.
                    if (change.id != trackedPointerId) {
                        trackedPointerId = change.id
                        lastMoveX = change.previousPosition.x; lastMoveY = change.previousPosition.y
                    }
                    val mx = change.position.x - lastMoveX
                    val my = change.position.y - lastMoveY
                    // Slop is the straight-line distance from the origin, not the path length.
                    // With a slop of 8, a move to (6,6) from (0,0) gives about 8.49 and counts as
                    // a drag.
                    if (hypot(mx, my) > slop) totalMove = true
                    viewState.pan(dx, dy)
                    if (viewState.consumeNotification(-1)) events.interactionOf().onViewMoved(null) // single-drag pan
                    change.consume()
                } else {
                    // Free movement with no press being tracked.
                    applyZoomDelta(viewState, events.interactionOf(), w, h,
                        change.position.x, change.position.y,
                        zoomFactor.zoomOf(), change.type == PointerType.Touch, density)
                }
            }
            PointerEventType.Release -> {
                if (isPointerDown) {
                    // Lifting one of several fingers keeps the gesture alive. Only the last
                    // release ends it.
                    if (event.changes.none { it.pressed }) {
                        isPointerDown = false
                        // A click is dispatched only for a press that never passed the slop and
                        // never pinched.
                        if (!totalMove) {
                            applyZoomDelta(viewState, events.interactionOf(), w, h,
                                change.position.x, change.position.y,
                                zoomFactor.zoomOf(), change.type == PointerType.Touch, density)
                            dispatchClick(
                                viewState, events.interactionOf(), hoveredId.hoveredIdOf(), pressed.flagOf(),
                                selectedId.idOf(),
                            )
                        }
                        change.consume()
                    }
                }
            }
            PointerEventType.Exit -> {
                // Pointer left while not pressed: notify if the view state reports a change.
                if (!isPointerDown && viewState.consumeNotification(-1)) {
                    events.interactionOf().onViewMoved(null)
                }
            }
            PointerEventType.Scroll -> {
                // Scroll events without vertical movement are ignored.
                if (change.scrollDelta.y != 0f) {
                    val wheelClicks = ScrollWheel.extractWheelDelta(event)
                    // Wheel clicks when the event reports them, else the raw vertical scroll delta.
                    val camera = if (wheelClicks != null) {
                        FlowFieldCamera.fromWheelDelta(wheelClicks)
                    } else {
                        FlowFieldCamera.fromScrollDelta(change.scrollDelta.y)
                    }
                    // Zoom is anchored at the pointer position within the current bounds.
                    viewState.zoomAt(camera, change.position.x, change.position.y, w, h)
                    change.consume()
                }
            }
            else -> {}
        }
    }
}
