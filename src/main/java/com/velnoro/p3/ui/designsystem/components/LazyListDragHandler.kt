/*
 * Turns a pointer drag that starts inside a computed track into scrolling of a lazy list. Each
 * gesture rebuilds the track geometry from the list's current scroll metrics. The gesture is
 * ignored unless dragging is enabled, geometry exists and the down lands in the track. Otherwise
 * the handler consumes the events and publishes the clamped thumb offset through dragOffset. Each
 * hit-tested index goes to scrollLazyList, with the last applied scroll and pending job passed
 * from one call to the next. isDragging stays true for the length of the drag.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Pointer handler that scrolls a [LazyListState] while dragging along a track. */
internal class LazyListDragHandler(
    private val gap: Dp,
    private val listState: LazyListState,
    private val isDragEnabled: State<Boolean>,
    private val dragOffset: MutableState<Float?>,
    private val scope: CoroutineScope,
    private val isDragging: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        val gapPx = gap.toPx()
        val firstDimensionPx = TangleDimensions.FirstDimension.toPx()
        val secondDimensionPx = TangleDimensions.SecondDimension.toPx()
        val thirdDimensionPx = TangleDimensions.ThirdDimension.toPx()
        val fourthDimensionPx = TangleDimensions.FourthDimension.toPx()

        awaitEachGesture {
            // Capture the initial down event on the Initial pass, even if a
            // child has already consumed it, so the parent sees the gesture.
            val down = awaitFirstDown(
                requireUnconsumed = false,
                pass = PointerEventPass.Initial
            )
            // Metrics are recomputed on every down, so the geometry matches the list's scroll at
            // that moment rather than when the handler started.
            val (maxScroll, scrollPx) = scrollMetrics(listState, gapPx)
            val geometry = createGeometry(
                startInset = size.width,
                endInset = size.height,
                maxScroll = maxScroll,
                scrollPx = scrollPx,
                thumbWidthPx = firstDimensionPx,
                thumbHeightPx = secondDimensionPx,
                trackWidthPx = thirdDimensionPx,
                trackHeightPx = fourthDimensionPx
            )
            // Returning here leaves the down unconsumed, so other handlers such as ordinary list
            // scrolling can still take it.
            if (!isDragEnabled.value || geometry == null || !geometry.isInTrack(down.position)) {
                return@awaitEachGesture
            }

            down.consume()
            val session = createSession(down.position, geometry)
            // Both values are local to one gesture. Each applyScrollResult passes them to
            // scrollLazyList and stores what it returns, so each move builds on the previous
            // result.
            var appliedScrollPx = geometry.initialScrollPx
            var pendingJob: Job? = null

            fun applyScrollResult(targetIndex: Int, targetOffset: Float) {
                val result = scrollLazyList(
                    listState = listState,
                    gapPx = gapPx,
                    session = session,
                    targetIndex = targetIndex,
                    appliedScrollPx = appliedScrollPx,
                    targetOffset = targetOffset,
                    scope = scope,
                    pendingJob = pendingJob
                )
                appliedScrollPx = result.appliedScrollPx
                pendingJob = result.job
            }

            val startOffset = session.clampedOffset(down.position.y)
            dragOffset.value = startOffset
            // A press in the track scrolls at once when hitTestIndex yields an index; a null
            // result means the down only sets the offset.
            hitTestIndex(down.position, session)?.let { index ->
                applyScrollResult(index, startOffset)
            }
            isDragging.value = true
            try {
                drag(down.id) { change ->
                    if (session.geometry.maxThumbOffsetPx <= 0f) return@drag

                    // This point is reached only when the thumb has room to travel
                    // (maxThumbOffsetPx > 0); otherwise the move is neither consumed nor applied.
                    change.consume()
                    val localOffset = change.position.y
                    // The published offset is clamped, but hitTest gets the raw y. A finger past
                    // either end still maps to an index while the thumb stays inside the track.
                    val offset = session.clampedOffset(localOffset)
                    dragOffset.value = offset
                    applyScrollResult(session.hitTest(localOffset), offset)
                }
            } finally {
                // The reset sits in finally, so it runs whether the drag ends with a lift, a
                // cancelled pointer or a cancelled coroutine.
                isDragging.value = false
            }
        }
    }
}
