/*
 * Drives a list scrollbar by pointer: a press on the track sets an offset and starts scrolling the
 * list, and each drag move updates the offset and scrolls to the step under the pointer. The
 * geometry is computed once per gesture, from the list's scroll metrics and the widths read at
 * touch-down. It is then kept in a drag session that every later move reuses. Each call to
 * applyScroll takes the last applied scroll and the pending job, and its returned values are
 * carried into the next call. resizingState and onResizing report true only while the drag runs.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class ResizeGestureHandler(
    private val handleSize: Dp,
    private val listState: LazyListState,
    private val onResizing: (Boolean) -> Unit,
    private val startWidth: State<Dp>,
    private val endWidth: State<Dp>,
    private val startWidthState: MutableState<Dp>,
    private val endWidthState: MutableState<Dp>,
    private val offsetState: MutableState<Float>,
    private val coroutineScope: CoroutineScope,
    private val resizingState: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Pixel values are converted once per handler run, not once per gesture.
        val handleSizePx = handleSize.toPx()
        val dims = TangleDimensions.default
        val edgeBandPx = dims.fourthDimension.toPx()
        val overshootPx = dims.thirdDimension.toPx()
        val maxAutoScrollSpeedPx = dims.secondDimension.toPx()

        awaitEachGesture {
            // Downs already consumed by children still start a gesture here.
            val down = awaitFirstDown(requireUnconsumed = false)
            val startWidthPx = startWidth.value.toPx()
            val endWidthPx = endWidth.value.toPx()
            val metrics = listScrollMetrics(listState, handleSizePx)
            val geometry = listScrollbarGeometry(
                size.height,
                metrics.maxValue,
                metrics.value,
                edgeBandPx,
                overshootPx,
                maxAutoScrollSpeedPx,
                size.width,
                startWidthPx,
                endWidthPx
            ) ?: return@awaitEachGesture
            // A missing geometry or an off-track press leaves the down unconsumed, so other
            // handlers still receive it.
            if (!geometry.isOnTrack(down.position)) return@awaitEachGesture

            down.consume()

            // The states are set to the same widths that built the geometry, so both stay matched
            // for the whole drag.
            startWidthState.value = startWidth.value
            endWidthState.value = endWidth.value

            val session = dragSession(down.position, geometry)
            var appliedScrollPx = geometry.scrollPx
            var scrollJob: Job? = null

            // This closes over appliedScrollPx and scrollJob, so each step sees the previous
            // step's scroll and job.
            fun applyScrollStep(step: Int, offset: Float) {
                val stepResult = applyScroll(
                    listState,
                    handleSizePx,
                    session,
                    step,
                    appliedScrollPx,
                    offset,
                    coroutineScope,
                    scrollJob
                )
                appliedScrollPx = stepResult.appliedScrollPx
                scrollJob = stepResult.job
            }

            val offset = session.clampPointerOffset(down.position.y)
            offsetState.value = offset
            // A null step means the press only moves the offset.
            val step = stepFor(down.position, session)
            if (step != null) {
                applyScrollStep(step, offset)
            }

            resizingState.value = true
            onResizing(true)
            try {
                // Follow the pointer and scroll the list to the step under it
                drag(down.id) { change ->
                    if (session.geometry.maxThumbOffsetPx <= 0f) return@drag
                    change.consume()
                    val newOffset = session.clampPointerOffset(change.position.y)
                    offsetState.value = newOffset
                    applyScrollStep(session.stepAt(change.position.y), newOffset)
                }
            } finally {
                resizingState.value = false
                onResizing(false)
            }
        }
    }
}
