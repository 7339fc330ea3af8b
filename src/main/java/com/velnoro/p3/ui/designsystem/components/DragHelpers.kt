/*
 * Draws custom scrollbars over ScrollState and LazyListState content and turns presses and drags
 * on the track into scrolling. Each modifier pairs a pointerInput gesture loop with a draw block,
 * and both rebuild the same thumb geometry from the scroll range, position and viewport size. The
 * gesture loop builds that geometry once at the press, hit-tests it, consumes the press, pins the
 * scrollbar visible and maps every drag position to a scroll value. For lazy lists the pixel range
 * and position are estimated from the visible items. While dragging, the thumb is drawn where the
 * pointer put it until some other scroll clears that pin. Short lazy-list moves are dispatched
 * synchronously, and jumps to the end or beyond one viewport run in a coroutine that the next drag
 * event cancels and replaces.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/*
 * Scrollbar geometry, position mapping, and drag scrolling for scroll states and lazy lists.
 */

/** Draw and drag a vertical scrollbar on the inner edge of a scrollable area. */
fun Modifier.tangleVerticalScrollbar(
    state: ScrollState,
    showScrollbar: Boolean,
    scrollbarWidth: Dp = TangleDimensions.ScrollbarSpacing.secondDimension,
    scrollbarMargin: Dp = TangleDimensions.ScrollbarSpacing.firstDimension,
    thumbColor: Color = DesignColors.LightTheme.LightPrimary.tone1.copy(alpha = 0.15f),
): Modifier = composed {
    val showScrollbarState by rememberUpdatedState(showScrollbar)
    // Keeps the thumb drawn and `active` true for the rest of a drag that began while
    // showScrollbar was true, even if the flag turns false meanwhile. Because it is snapshot
    // state, each flip recomposes this modifier.
    var thumbDragPinned by remember { mutableStateOf(false) }
    // Needs state.maxValue > 0, so content that fits its viewport never shows a thumb, even while
    // pinned.
    val active = scrollbarActive(showScrollbarState, thumbDragPinned, state.maxValue > 0)
    Modifier.pointerInput(state) {
        awaitEachGesture {
            // With requireUnconsumed = false, the press is seen even when a child has already
            // consumed it in the same pass.
            val down = awaitFirstDown(requireUnconsumed = false)
            // Drags are handled only while showScrollbar is true. It is read through
            // rememberUpdatedState so changing it does not restart the gesture handler.
            if (!showScrollbarState) return@awaitEachGesture
            // Geometry is captured at the press and reused for the whole drag, so the track and
            // thumb length stay as they were when the pointer went down. It is null when maxValue
            // <= 0 or the padded track has no finite positive length, and then the gesture ends
            // without consuming anything.
            val geometry = verticalScrollbarGeometry(
                viewportWidthPx = size.width.toFloat(),
                viewportHeightPx = size.height.toFloat(),
                maxScrollValue = state.maxValue,
                scrollValue = state.value,
                trackPaddingPx = TangleDimensions.ScrollbarSpacing.trackPadding.toPx(),
                minThumbLengthPx = TangleDimensions.ScrollbarSpacing.minThumbLength.toPx(),
                thumbWidthPx = scrollbarWidth.toPx(),
                gutterWidthPx = scrollbarMargin.toPx(),
            ) ?: return@awaitEachGesture
            // When hitsTrack is false, the press is left unconsumed for the content underneath.
            if (!geometry.hitsTrack(down.position)) return@awaitEachGesture

            down.consume()
            // Set before the first scroll so the draw block keeps painting the thumb for the whole
            // drag.
            thumbDragPinned = true
            // A press jumps at once so the thumb is centered on the pointer. Example: track
            // 4..196, thumb 48, travel 144, maxValue 600 and pointer y 100 give a thumb top of 76
            // and a scroll value of (76-4)/144*600 = 300.
            scrollToThumbPosition(state, geometry, down.position.y)
            // drag suspends until the pointer lifts. Each move is consumed so the content does not
            // also scroll, then mapped with the press-time geometry.
            drag(down.id) { change ->
                change.consume()
                scrollToThumbPosition(state, geometry, change.position.y)
            }
            thumbDragPinned = false
        }
    }.drawWithContent {
        // Content is drawn first so the thumb paints over it.
        drawContent()
        // `active` comes from composition, while state.value and maxValue are read here, so
        // ordinary scrolling only redraws and the thumb follows scrolling from any source.
        if (!active) return@drawWithContent
        val metrics = verticalScrollbarGeometry(
            viewportWidthPx = size.width,
            viewportHeightPx = size.height,
            maxScrollValue = state.maxValue,
            scrollValue = state.value,
            trackPaddingPx = TangleDimensions.ScrollbarSpacing.trackPadding.toPx(),
            minThumbLengthPx = TangleDimensions.ScrollbarSpacing.minThumbLength.toPx(),
            thumbWidthPx = scrollbarWidth.toPx(),
            gutterWidthPx = scrollbarMargin.toPx(),
        ) ?: return@drawWithContent
        // A radius of half the width gives fully rounded ends. drawScrollThumb instead uses half
        // of the smaller side.
        val cornerRadiusPx = metrics.thumbWidthPx / 2f
        drawRoundRect(
            color = thumbColor,
            topLeft = Offset(metrics.thumbLeftPx, metrics.thumbTopPx),
            size = Size(metrics.thumbWidthPx, metrics.thumbHeightPx),
            cornerRadius = CornerRadius(cornerRadiusPx, cornerRadiusPx),
        )
    }
}

/** Draw and drag a vertical scrollbar over a lazy list, estimating content height from its visible items. */
fun Modifier.tangleVerticalScrollbar(
    state: LazyListState,
    showScrollbar: Boolean,
    estimatedItemSize: Dp,
): Modifier = composed {
    val showScrollbarState by rememberUpdatedState(showScrollbar)
    var thumbDragPinned by remember { mutableStateOf(false) }
    // Pixel top the drag put the thumb at; null means draw it at the position computed from the
    // estimated metrics. It stays set after the drag ends, so the thumb does not jump to the
    // estimate, until an external scroll clears it.
    var activeDragThumbTopPx by remember { mutableStateOf<Float?>(null) }
    // Unlike scrollbarActive, this does not check scrollability. When the estimated range is zero,
    // the null geometry in the draw block suppresses the thumb instead.
    val active = showScrollbarState || thumbDragPinned
    // Scope for the end-of-list and far-jump jobs, so they are cancelled when this modifier leaves
    // composition.
    val coroutineScope = rememberCoroutineScope()
    // After a drag, any list movement not caused by the drag drops the pinned thumb top, so
    // drawing falls back to the estimated position.
    ClearPinnedScrollbarThumbOnExternalScroll(
        listState = state,
        dragPinned = thumbDragPinned,
        thumbPinned = activeDragThumbTopPx != null,
        onExternalScroll = { activeDragThumbTopPx = null },
    )
    // Keyed on the list state and the item estimate, so changing either restarts the gesture loop.
    Modifier.pointerInput(state, estimatedItemSize) {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            if (!showScrollbarState) return@awaitEachGesture
            val estimatedItemSizePx = estimatedItemSize.toPx()
            // Estimated pixel range and position at the press; these estimates, not exact offsets,
            // are what the drag works against.
            val metrics = lazyListScrollbarMetrics(state, estimatedItemSizePx)
            val geometry = verticalScrollbarGeometry(
                viewportWidthPx = size.width.toFloat(),
                viewportHeightPx = size.height.toFloat(),
                maxScrollValue = metrics.maxValue,
                scrollValue = metrics.value,
                trackPaddingPx = TangleDimensions.ScrollbarSpacing.trackPadding.toPx(),
                minThumbLengthPx = TangleDimensions.ScrollbarSpacing.minThumbLength.toPx(),
                thumbWidthPx = TangleDimensions.ScrollbarSpacing.secondDimension.toPx(),
                gutterWidthPx = TangleDimensions.ScrollbarSpacing.firstDimension.toPx(),
            ) ?: return@awaitEachGesture
            if (!geometry.hitsTrack(down.position)) return@awaitEachGesture

            down.consume()
            thumbDragPinned = true
            // Records where on the thumb the pointer grabbed it: the distance below the thumb top
            // when the press lands on the thumb, otherwise half the thumb height so the thumb
            // centers on the pointer.
            val dragSession = createDragState(down.position, geometry)
            // The scroll value this gesture believes the list is at. It is advanced from each
            // step's result rather than re-read from the list, so deltas are measured against the
            // same estimate the drag started from.
            var currentValue = metrics.value
            // The latest far-jump or end job. Each step cancels it before starting new scrolling
            // so two jobs never drive the list at once.
            var scrollJob: Job? = null
            // A press on the track away from the thumb jumps there. A press on the thumb moves
            // nothing unless the thumb already sits at the track end, in which case the list is
            // driven to its real end.
            resolveDragIndex(down.position, dragSession)?.let { target ->
                val result = scrollLazyListToDragTarget(
                    state, estimatedItemSizePx, dragSession, target, currentValue, geometry.thumbTopPx,
                    coroutineScope, scrollJob,
                )
                currentValue = result.value
                scrollJob = result.job
            }
            drag(down.id) { change ->
                change.consume()
                // The thumb top follows the pointer minus the grab offset, kept inside the track.
                // Example: grab offset 10 and pointer y 50 give 40, allowed range 4..148 for track
                // 4..196 and thumb 48.
                val thumbTopPx = (change.position.y - dragSession.thumbCenterOffsetPx)
                    .coerceIn(geometry.trackStartPx, geometry.trackEndPx - geometry.thumbHeightPx)
                // Set before scrolling so the thumb is drawn under the pointer even when the
                // estimated scroll value would place it slightly elsewhere.
                activeDragThumbTopPx = thumbTopPx
                // The result of dragSession.clampedOffset for the pointer y is the target scroll
                // value.
                val result = scrollLazyListToDragTarget(
                    state, estimatedItemSizePx, dragSession, dragSession.clampedOffset(change.position.y),
                    currentValue, thumbTopPx, coroutineScope, scrollJob,
                )
                currentValue = result.value
                scrollJob = result.job
            }
            // activeDragThumbTopPx is deliberately left set, so the thumb stays where it was
            // released.
            thumbDragPinned = false
        }
    }.drawWithContent {
        drawContent()
        if (!active) return@drawWithContent
        // Metrics are re-estimated every frame, because the visible items, and with them the
        // estimate, change as the list scrolls.
        val metrics = lazyListScrollbarMetrics(state, estimatedItemSize.toPx())
        val geometry = verticalScrollbarGeometry(
            viewportWidthPx = size.width,
            viewportHeightPx = size.height,
            maxScrollValue = metrics.maxValue,
            scrollValue = metrics.value,
            trackPaddingPx = TangleDimensions.ScrollbarSpacing.trackPadding.toPx(),
            minThumbLengthPx = TangleDimensions.ScrollbarSpacing.minThumbLength.toPx(),
            thumbWidthPx = TangleDimensions.ScrollbarSpacing.secondDimension.toPx(),
            gutterWidthPx = TangleDimensions.ScrollbarSpacing.firstDimension.toPx(),
        ) ?: return@drawWithContent
        // While a drag pin is set, only the top comes from the drag; the left edge, width and
        // height still come from the current geometry.
        drawScrollThumb(
            topLeft = Offset(geometry.thumbLeftPx, activeDragThumbTopPx ?: geometry.thumbTopPx),
            thumbWidthPx = geometry.thumbWidthPx,
            thumbHeightPx = geometry.thumbHeightPx,
        )
    }
}

/** Vertical scrollbar for a lazy list, drawn in its own gutter beside the list. */
@Composable
fun TangleLazyListVerticalScrollbarOverlay(
    state: LazyListState,
    showScrollbar: Boolean,
    estimatedItemSize: Dp,
    modifier: Modifier = Modifier,
    topInset: Dp = 0.dp,
    bottomInset: Dp = 0.dp,
    onDraggingChanged: (Boolean) -> Unit = {},
) {
    // Mirrors the drag state reported by the overlay modifier, so visibility stays true for a drag
    // that outlives showScrollbar.
    var dragPinned by remember { mutableStateOf(false) }
    val showScrollbarState by rememberUpdatedState(showScrollbar)
    // As the horizontal one, the track takes the pointer only while the list can scroll.
    val visible = scrollbarActive(showScrollbarState, dragPinned, state.canScrollForward || state.canScrollBackward)
    // The gutter is the caller's modifier plus a fixed width of firstDimension at full height, so
    // the thumb lives beside the list rather than over it.
    val scrollbarGutter = modifier
        .width(TangleDimensions.ScrollbarSpacing.firstDimension)
        .fillMaxHeight()
    // While dragging, dragPinned keeps this modifier attached even if showScrollbar turns false.
    // Removing it would cancel the pointer handler mid-drag.
    val scrollbarModifier = if (visible) {
        // Wraps the caller's callback so the local pin is updated before the caller hears about
        // it.
        Modifier.tangleLazyListVerticalScrollbarOverlay(
            state = state,
            estimatedItemSize = estimatedItemSize,
            topInset = topInset,
            bottomInset = bottomInset,
            onDraggingChanged = { dragging ->
                dragPinned = dragging
                onDraggingChanged(dragging)
            },
        )
    } else {
        Modifier
    }
    // The Box is always emitted, so the gutter keeps its width whether or not the scrollbar
    // modifier is attached.
    Box(scrollbarGutter.then(scrollbarModifier))
}

/** Custom horizontal scrollbar for fixed-height table content. */
@Composable
fun TangleHorizontalScrollbarOverlay(state: ScrollState, showScrollbar: Boolean, modifier: Modifier = Modifier) {
    var thumbDragPinned by remember { mutableStateOf(false) }
    val showScrollbarState by rememberUpdatedState(showScrollbar)
    // Returns without emitting anything when inactive, so the gutter takes no height then.
    // Mid-drag the pin keeps it composed so the gesture is not cancelled.
    if (!scrollbarActive(showScrollbarState, thumbDragPinned, state.maxValue > 0)) return
    val scrollbarGutter = modifier
        .fillMaxWidth()
        .height(TangleDimensions.ScrollbarSpacing.firstDimension)
    // The overlay modifier has no visibility check of its own; attaching it only while active is
    // what enables and disables it.
    Box(
        scrollbarGutter.tangleHorizontalScrollbarOverlay(
            state = state,
            onDraggingChanged = { dragging -> thumbDragPinned = dragging },
        ),
    )
}

/**
 * Gesture and drawing for the gutter overlay. It has no showScrollbar check, because the caller
 * attaches it only while visible. The track is shortened by the insets, and during and after a
 * drag the insets in use at the press are frozen.
 */
private fun Modifier.tangleLazyListVerticalScrollbarOverlay(
    state: LazyListState,
    estimatedItemSize: Dp,
    topInset: Dp,
    bottomInset: Dp,
    onDraggingChanged: (Boolean) -> Unit,
): Modifier = composed {
    val coroutineScope = rememberCoroutineScope()
    var activeDragThumbTopPx by remember { mutableStateOf<Float?>(null) }
    // Non-null while a drag, or its released thumb, is pinned. They override the live insets for
    // drawing so the track does not shift under the thumb.
    var pinnedTopInset by remember { mutableStateOf<Dp?>(null) }
    var pinnedBottomInset by remember { mutableStateOf<Dp?>(null) }
    var thumbDragPinned by remember { mutableStateOf(false) }
    // Read through updated state so the gesture loop sees the latest insets without restarting.
    val topInsetState by rememberUpdatedState(topInset)
    val bottomInsetState by rememberUpdatedState(bottomInset)
    // Drawing uses the pinned insets while they are set and the live ones otherwise.
    val effectiveTopInset = pinnedTopInset ?: topInset
    val effectiveBottomInset = pinnedBottomInset ?: bottomInset
    // An external scroll releases the thumb top and both insets together, so the track and thumb
    // return to the current layout in one frame.
    ClearPinnedScrollbarThumbOnExternalScroll(
        listState = state,
        dragPinned = thumbDragPinned,
        thumbPinned = activeDragThumbTopPx != null,
        onExternalScroll = {
            activeDragThumbTopPx = null
            pinnedTopInset = null
            pinnedBottomInset = null
        },
    )
    Modifier.pointerInput(state, estimatedItemSize) {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            val estimatedItemSizePx = estimatedItemSize.toPx()
            // Captured once per press; the same values feed the hit test, the geometry and the
            // pins below.
            val dragTopInset = topInsetState
            val dragBottomInset = bottomInsetState
            val metrics = lazyListScrollbarMetrics(state, estimatedItemSizePx)
            // This geometry centers the thumb in the whole box width, since the box is the gutter.
            val geometry = lazyListScrollbarGeometry(
                viewportHeightPx = size.height.toFloat(),
                maxScrollValue = metrics.maxValue,
                scrollValue = metrics.value,
                trackPaddingPx = TangleDimensions.ScrollbarSpacing.trackPadding.toPx(),
                minThumbLengthPx = TangleDimensions.ScrollbarSpacing.minThumbLength.toPx(),
                thumbWidthPx = TangleDimensions.ScrollbarSpacing.secondDimension.toPx(),
                viewportWidthPx = size.width.toFloat(),
                topInsetPx = dragTopInset.toPx(),
                bottomInsetPx = dragBottomInset.toPx(),
            ) ?: return@awaitEachGesture
            if (!geometry.hitsTrack(down.position)) return@awaitEachGesture

            down.consume()
            // Keep the track fixed while dragging even if the insets change underneath.
            pinnedTopInset = dragTopInset
            pinnedBottomInset = dragBottomInset
            thumbDragPinned = true
            // Reported before scrolling starts so the caller keeps this modifier attached for the
            // whole drag.
            onDraggingChanged(true)
            val dragSession = createDragState(down.position, geometry)
            var currentValue = metrics.value
            var scrollJob: Job? = null
            resolveDragIndex(down.position, dragSession)?.let { target ->
                val result = scrollLazyListToDragTarget(
                    state, estimatedItemSizePx, dragSession, target, currentValue, geometry.thumbTopPx,
                    coroutineScope, scrollJob,
                )
                currentValue = result.value
                scrollJob = result.job
            }
            drag(down.id) { change ->
                change.consume()
                val thumbTopPx = (change.position.y - dragSession.thumbCenterOffsetPx)
                    .coerceIn(geometry.trackStartPx, geometry.trackEndPx - geometry.thumbHeightPx)
                activeDragThumbTopPx = thumbTopPx
                val result = scrollLazyListToDragTarget(
                    state, estimatedItemSizePx, dragSession, dragSession.clampedOffset(change.position.y),
                    currentValue, thumbTopPx, coroutineScope, scrollJob,
                )
                currentValue = result.value
                scrollJob = result.job
            }
            thumbDragPinned = false
            // The inset and thumb-top pins stay set here; only an external scroll clears them.
            onDraggingChanged(false)
        }
    }.drawBehind {
        val metrics = lazyListScrollbarMetrics(state, estimatedItemSize.toPx())
        val geometry = lazyListScrollbarGeometry(
            viewportHeightPx = size.height,
            maxScrollValue = metrics.maxValue,
            scrollValue = metrics.value,
            trackPaddingPx = TangleDimensions.ScrollbarSpacing.trackPadding.toPx(),
            minThumbLengthPx = TangleDimensions.ScrollbarSpacing.minThumbLength.toPx(),
            thumbWidthPx = TangleDimensions.ScrollbarSpacing.secondDimension.toPx(),
            viewportWidthPx = size.width,
            topInsetPx = effectiveTopInset.toPx(),
            bottomInsetPx = effectiveBottomInset.toPx(),
        ) ?: return@drawBehind
        drawScrollThumb(
            topLeft = Offset(geometry.thumbLeftPx, activeDragThumbTopPx ?: geometry.thumbTopPx),
            thumbWidthPx = geometry.thumbWidthPx,
            thumbHeightPx = geometry.thumbHeightPx,
        )
    }
}

/**
 * Gesture and drawing for the horizontal table gutter. It has no hit test, so a press anywhere in
 * the box drags the thumb.
 */
private fun Modifier.tangleHorizontalScrollbarOverlay(
    state: ScrollState,
    onDraggingChanged: (Boolean) -> Unit,
): Modifier = composed {
    Modifier.pointerInput(state) {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            // Null when there is nothing to scroll or the padded track is empty; the press then
            // stays unconsumed.
            val geometry = horizontalScrollbarOverlayGeometry(
                viewportWidthPx = size.width.toFloat(),
                maxScrollValue = state.maxValue,
                scrollValue = state.value,
                trackPaddingPx = TangleDimensions.ScrollbarSpacing.trackPadding.toPx(),
                minThumbLengthPx = TangleDimensions.ScrollbarSpacing.minThumbLength.toPx(),
                thumbHeightPx = TangleDimensions.ScrollbarSpacing.secondDimension.toPx(),
                viewportHeightPx = size.height.toFloat(),
            ) ?: return@awaitEachGesture

            // Consumed without any position check, because the whole box is the scrollbar gutter.
            down.consume()
            onDraggingChanged(true)
            // The press jumps so the thumb centers on the pointer x, then each move is mapped the
            // same way with the press-time geometry.
            scrollToThumbPosition(state, geometry, down.position.x)
            drag(down.id) { change ->
                change.consume()
                scrollToThumbPosition(state, geometry, change.position.x)
            }
            onDraggingChanged(false)
        }
    }.drawBehind {
        val geometry = horizontalScrollbarOverlayGeometry(
            viewportWidthPx = size.width,
            maxScrollValue = state.maxValue,
            scrollValue = state.value,
            trackPaddingPx = TangleDimensions.ScrollbarSpacing.trackPadding.toPx(),
            minThumbLengthPx = TangleDimensions.ScrollbarSpacing.minThumbLength.toPx(),
            thumbHeightPx = TangleDimensions.ScrollbarSpacing.secondDimension.toPx(),
            viewportHeightPx = size.height,
        ) ?: return@drawBehind
        drawScrollThumb(
            topLeft = Offset(geometry.thumbLeftPx, geometry.thumbTopPx),
            thumbWidthPx = geometry.thumbWidthPx,
            thumbHeightPx = geometry.thumbHeightPx,
        )
    }
}

/** Draw and drag a horizontal scrollbar along the bottom edge of a scrollable area. */
fun Modifier.tangleHorizontalScrollbar(
    state: ScrollState,
    showScrollbar: Boolean,
): Modifier = composed {
    val showScrollbarState by rememberUpdatedState(showScrollbar)
    var thumbDragPinned by remember { mutableStateOf(false) }
    val active = scrollbarActive(showScrollbarState, thumbDragPinned, state.maxValue > 0)
    Modifier.pointerInput(state) {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            if (!showScrollbarState) return@awaitEachGesture
            // The gutter height is used both for the thumb's vertical position and for the press
            // test below.
            val gutterHeightPx = TangleDimensions.ScrollbarSpacing.firstDimension.toPx()
            val geometry = horizontalScrollbarGeometry(
                viewportWidthPx = size.width.toFloat(),
                viewportHeightPx = size.height.toFloat(),
                maxScrollValue = state.maxValue,
                scrollValue = state.value,
                trackPaddingPx = TangleDimensions.ScrollbarSpacing.trackPadding.toPx(),
                minThumbLengthPx = TangleDimensions.ScrollbarSpacing.minThumbLength.toPx(),
                thumbHeightPx = TangleDimensions.ScrollbarSpacing.secondDimension.toPx(),
                gutterHeightPx = gutterHeightPx,
            ) ?: return@awaitEachGesture
            // The hit test uses y alone: a press anywhere across the width of the bottom gutter
            // strip drags, and the geometry's own hitsTrack is not used.
            if (down.position.y < size.height - gutterHeightPx) return@awaitEachGesture

            down.consume()
            thumbDragPinned = true
            scrollToThumbPosition(state, geometry, down.position.x)
            drag(down.id) { change ->
                change.consume()
                scrollToThumbPosition(state, geometry, change.position.x)
            }
            // Unpins after release; when showScrollbar is already false, the next recomposition
            // hides the thumb.
            thumbDragPinned = false
        }
    }.drawWithContent {
        drawContent()
        if (!active) return@drawWithContent
        val geometry = horizontalScrollbarGeometry(
            viewportWidthPx = size.width,
            viewportHeightPx = size.height,
            maxScrollValue = state.maxValue,
            scrollValue = state.value,
            trackPaddingPx = TangleDimensions.ScrollbarSpacing.trackPadding.toPx(),
            minThumbLengthPx = TangleDimensions.ScrollbarSpacing.minThumbLength.toPx(),
            thumbHeightPx = TangleDimensions.ScrollbarSpacing.secondDimension.toPx(),
            gutterHeightPx = TangleDimensions.ScrollbarSpacing.firstDimension.toPx(),
        ) ?: return@drawWithContent
        drawScrollThumb(
            topLeft = Offset(geometry.thumbLeftPx, geometry.thumbTopPx),
            thumbWidthPx = geometry.thumbWidthPx,
            thumbHeightPx = geometry.thumbHeightPx,
        )
    }
}

/**
 * Shared thumb painter with a fixed translucent color, used by every scrollbar here except the
 * ScrollState vertical one, which takes its color as a parameter.
 */
private fun DrawScope.drawScrollThumb(
    topLeft: Offset,
    thumbWidthPx: Float,
    thumbHeightPx: Float,
) {
    val cornerRadiusPx = thumbRadius(thumbWidthPx, thumbHeightPx)
    drawRoundRect(
        color = DesignColors.LightTheme.LightPrimary.tone1.copy(alpha = 0.15f),
        topLeft = topLeft,
        size = Size(thumbWidthPx, thumbHeightPx),
        cornerRadius = CornerRadius(cornerRadiusPx, cornerRadiusPx),
    )
}

/**
 * Half the shorter side rounds the thumb into a pill in either orientation. Example: 6 by 48 gives
 * 3.
 */
fun thumbRadius(thumbWidthPx: Float, thumbHeightPx: Float): Float = minOf(thumbWidthPx, thumbHeightPx) / 2f

/**
 * Builds the per-drag session from the press position: the grab offset plus the press-time
 * geometry.
 */
fun createDragState(
    start: Offset,
    geometry: TangleVerticalScrollbarGeometry,
): TangleScrollbarDragSession = TangleScrollbarDragSession(thumbCenterOffset(start, geometry), geometry)

/**
 * False whenever maxScrollValue <= 0, so an empty range never counts as being at the end.
 */
fun isAtScrollEnd(targetValue: Int, maxScrollValue: Int): Boolean = maxScrollValue > 0 && targetValue >= maxScrollValue

/** Whether the thumb sits at the bottom of its track, allowing half a pixel of rounding. */
fun isThumbAtTrackEnd(thumbTopPx: Float, geometry: TangleVerticalScrollbarGeometry): Boolean =
    thumbTopPx >= geometry.trackEndPx - geometry.thumbHeightPx - 0.5f

/**
 * True when the target reaches the range end or the thumb is at the bottom of its track. The thumb
 * check catches drags to the bottom whose estimated target rounds short of the maximum.
 */
fun shouldScrollToEnd(
    targetValue: Int,
    maxScrollValue: Int,
    thumbTopPx: Float,
    geometry: TangleVerticalScrollbarGeometry,
): Boolean {
    if (isAtScrollEnd(targetValue, maxScrollValue)) return true
    return maxScrollValue > 0 && isThumbAtTrackEnd(thumbTopPx, geometry)
}

/**
 * Scroll value to jump to when the pointer goes down at [position], or null when the press
 * misses the track or grabs the thumb away from the track end.
 */
fun resolveDragIndex(
    position: Offset,
    state: TangleScrollbarDragSession,
): Int? {
    // The session's press-time geometry is used, not the current layout.
    val geometry = state.geometry
    if (!geometry.hitsTrack(position)) return null
    // Pressing the thumb returns maxScrollValue only when the thumb already sits at the track end,
    // which lets a press there push the list to its true end; otherwise the press moves nothing.
    if (geometry.hitsThumb(position)) {
        return if (isThumbAtTrackEnd(geometry.thumbTopPx, geometry)) geometry.maxScrollValue else null
    }
    // Track presses off the thumb resolve through the session's clampedOffset.
    return state.clampedOffset(position.y)
}

/**
 * While the thumb is being dragged, remembers the list position; once the drag has ended and the
 * thumb is still pinned, calls [onExternalScroll] as soon as the list is scrolled by other means.
 */
@Composable
private fun ClearPinnedScrollbarThumbOnExternalScroll(
    listState: LazyListState,
    dragPinned: Boolean,
    thumbPinned: Boolean,
    onExternalScroll: () -> Unit,
) {
    // Snapshot of the list position; it is taken at first composition and refreshed on each change
    // while dragging.
    var pinnedFirstVisibleItemIndex by remember { mutableStateOf(listState.firstVisibleItemIndex) }
    var pinnedFirstVisibleItemScrollOffset by remember { mutableStateOf(listState.firstVisibleItemScrollOffset) }
    // Relaunched whenever a flag or the list position changes, and each launch runs the check
    // once.
    LaunchedEffect(
        dragPinned,
        thumbPinned,
        listState.firstVisibleItemIndex,
        listState.firstVisibleItemScrollOffset,
    ) {
        // While dragging, the snapshot follows every position change, so the drag's own scrolling
        // never counts as external.
        if (dragPinned) {
            pinnedFirstVisibleItemIndex = listState.firstVisibleItemIndex
            pinnedFirstVisibleItemScrollOffset = listState.firstVisibleItemScrollOffset
            return@LaunchedEffect
        }
        // After the drag, any move away from the last dragged position, by index or by offset,
        // counts as external; without a pinned thumb nothing happens.
        if (thumbPinned &&
            (listState.firstVisibleItemIndex != pinnedFirstVisibleItemIndex ||
                listState.firstVisibleItemScrollOffset != pinnedFirstVisibleItemScrollOffset)
        ) {
            onExternalScroll()
        }
    }
}

/**
 * Moves the list towards [targetValue]: short distances are dispatched directly, the list end and
 * long jumps are handled in a coroutine that replaces [scrollJob].
 */
private fun scrollLazyListToDragTarget(
    listState: LazyListState,
    estimatedItemSizePx: Float,
    dragSession: TangleScrollbarDragSession,
    targetValue: Int,
    currentValue: Int,
    thumbTopPx: Float,
    coroutineScope: CoroutineScope,
    scrollJob: Job?,
): LazyListDragScrollResult {
    // Scrolling to the end cancels the old job and launches an undispatched one, so it starts
    // running before this returns and continues until its first suspension. targetValue is
    // returned as the new current value.
    if (shouldScrollToEnd(targetValue, dragSession.geometry.maxScrollValue, thumbTopPx, dragSession.geometry)) {
        scrollJob?.cancel()
        val job = coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            scrollLazyListToEnd(listState)
        }
        return LazyListDragScrollResult(targetValue, job)
    }
    // No change leaves any running job alone, so a far jump still in progress is not cancelled by
    // a stationary move.
    if (targetValue == currentValue) return LazyListDragScrollResult(currentValue, scrollJob)
    val delta = (targetValue - currentValue).toFloat()
    val viewportHeightPx = listState.layoutInfo.viewportSize.height.toFloat()
    // Moves within one viewport height are applied synchronously with dispatchRawDelta, after
    // cancelling any job that would fight them.
    if (abs(delta) <= viewportHeightPx) {
        scrollJob?.cancel()
        val consumed = listState.dispatchRawDelta(delta)
        // The returned value counts only what was consumed. Example: current 300 and target 420
        // give 420 if all 120 px are consumed, or 380 if the list stops after 80.
        return LazyListDragScrollResult(currentValue + consumed.roundToInt(), null)
    }
    // A farther jump is positioned by item index in a coroutine, and the target is assumed reached
    // for the next step.
    scrollJob?.cancel()
    val job = coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
        // The gesture's current value and the press-time maximum are passed on, so the jump is
        // measured against the same estimate as the drag.
        scrollLazyListTo(
            listState = listState,
            estimatedItemSizePx = estimatedItemSizePx,
            viewportHeightPx = listState.layoutInfo.viewportSize.height.toFloat(),
            targetValue = targetValue,
            currentValue = currentValue,
            maxValue = dragSession.geometry.maxScrollValue,
        )
    }
    return LazyListDragScrollResult(targetValue, job)
}

/**
 * Drawn while visible or mid-drag, but only when scrollable. Example: visible false, dragPinned
 * true, scrollable true gives true.
 */
fun scrollbarActive(visible: Boolean, dragPinned: Boolean, scrollable: Boolean): Boolean =
    (visible || dragPinned) && scrollable

/**
 * Position in [visibleItems] to measure item sizes from: the first item, unless it does not sit
 * directly before the second one.
 */
fun referenceVisibleItemPosition(visibleItems: List<LazyListItemInfo>, spacing: Int): Int? =
    when (visibleItems.size) {
        // No visible items gives no reference, and a single item is its own reference.
        0 -> null
        1 -> 0
        else -> {
            val first = visibleItems[0]
            val second = visibleItems[1]
            // The first item is used only if its index is at most one below the second's and its
            // end plus spacing does not pass the second's start. Example: offset -20, size 60,
            // spacing 8 ends at 48, which a second item at offset 48 satisfies, so 0.
            if (first.index >= second.index - 1 && first.offset + first.size + spacing <= second.offset) 0 else 1
        }
    }

/**
 * Average main-axis size of the visible items from fromPosition to the last, with the spacing
 * between them removed.
 */
private fun averageItemSize(
    visibleItems: List<LazyListItemInfo>,
    fromPosition: Int,
    spacing: Int,
    fallbackSizePx: Float,
): Float {
    // An out-of-range position falls back to the caller's estimate.
    if (fromPosition !in visibleItems.indices) return fallbackSizePx
    val first = visibleItems[fromPosition]
    val last = visibleItems.last()
    val count = visibleItems.size - fromPosition
    if (count <= 0) return fallbackSizePx
    // Example: offsets 0, 58 and 116, each size 50, spacing 8 give (166 - 0 - 16) / 3 = 50. The
    // result is at least 1 px, so later divisions by it never divide by zero.
    return ((last.offset + last.size - first.offset - (count - 1) * spacing).toFloat() / count).coerceAtLeast(1f)
}

/**
 * Scroll value for an item at the given index and offset, clamped to 0..maxValue.
 */
fun scrollValueForItem(index: Int, offset: Int, itemStridePx: Float, maxValue: Int): Int {
    if (maxValue <= 0) return 0
    // A partly scrolled-off first item has a negative offset, which adds to the result. Example:
    // index 10, stride 58 and offset -20 give 600.
    return (index * itemStridePx - offset).roundToInt().coerceIn(0, maxValue)
}

/** Estimated pixel scroll range and position of a lazy list, from its visible items. */
fun lazyListScrollbarMetrics(
    listState: LazyListState,
    estimatedItemSizePx: Float,
    viewportHeightPx: Float = listState.layoutInfo.viewportSize.height.toFloat(),
): LazyListScrollbarMetrics {
    // A non-positive argument falls back to the laid-out viewport height; if that is also zero,
    // the range is reported as empty.
    val viewportPx = viewportHeightPx.takeUnless { it <= 0f }
        ?: listState.layoutInfo.viewportSize.height.toFloat()
    if (viewportPx <= 0f) return LazyListScrollbarMetrics(0, 0)
    val layoutInfo = listState.layoutInfo
    val visibleItems = layoutInfo.visibleItemsInfo
    val totalItemsCount = layoutInfo.totalItemsCount
    if (totalItemsCount == 0) return LazyListScrollbarMetrics(0, 0)
    val spacing = layoutInfo.mainAxisItemSpacing
    val referencePosition = referenceVisibleItemPosition(visibleItems, spacing)
    // Without visible items the caller's estimate stands in for the item size.
    val itemSizePx = if (referencePosition == null) {
        estimatedItemSizePx
    } else {
        averageItemSize(visibleItems, referencePosition, spacing, estimatedItemSizePx)
    }
    val contentPadding = layoutInfo.beforeContentPadding + layoutInfo.afterContentPadding
    // Estimated content length minus the viewport, never negative. Example: 100 items of 50 px,
    // spacing 8, padding 16 and viewport 600 give 5000 + 792 + 16 - 600 = 5208.
    var maxValue = (itemSizePx * totalItemsCount + spacing * (totalItemsCount - 1).coerceAtLeast(0) +
        contentPadding - viewportPx).coerceAtLeast(0f).roundToInt()
    var value = if (referencePosition == null) {
        0
    } else {
        val item = visibleItems[referencePosition]
        // max(maxValue, 1) keeps scrollValueForItem from returning 0 early; the second clamp still
        // forces the value to 0 when the range is empty, so value never exceeds maxValue.
        scrollValueForItem(item.index, item.offset, itemSizePx + spacing, max(maxValue, 1))
            .coerceIn(0, max(maxValue, 0))
    }
    // At the real end, the position is forced to the maximum, so the thumb sits at the bottom
    // however far off the estimate is.
    if (!listState.canScrollForward) {
        maxValue = max(maxValue, value)
        value = maxValue
    } else if (maxValue <= value) {
        // The list can still scroll but the estimate says it is at the end, so the range is
        // stretched by one. Example: 5208 and 5208 become a maximum of 5209, keeping the thumb
        // short of the end and the range positive.
        maxValue = value + 1
    }
    return LazyListScrollbarMetrics(maxValue, value)
}

/** Scrolls to the last item until the item count settles and the list cannot scroll further. */
private suspend fun scrollLazyListToEnd(listState: LazyListState) {
    // Starting at -1 means the first pass never matches, so the loop runs at least twice and at
    // most 8 times.
    var lastTotalItemsCount = -1
    var attempt = 0
    while (attempt < 8) {
        val lastIndex = (listState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0)
        // After jumping to the last item, scrollBy by whole viewports, at most 8 per attempt,
        // covers the rest of a tall last item or the trailing padding.
        listState.scrollToItem(lastIndex)
        var step = 0
        while (listState.canScrollForward && step < 8) {
            listState.scrollBy(listState.layoutInfo.viewportSize.height.coerceAtLeast(1).toFloat())
            step++
        }
        val totalItemsCount = listState.layoutInfo.totalItemsCount
        // Settled once the item count matches the previous attempt and the list cannot scroll
        // further.
        if (totalItemsCount == lastTotalItemsCount && !listState.canScrollForward) return
        lastTotalItemsCount = totalItemsCount
        // Give the list a frame to compose newly added items before the next attempt.
        if (coroutineContext[MonotonicFrameClock] != null) {
            withFrameNanos { }
        } else {
            yield()
        }
        attempt++
    }
}

/** Scrolls a lazy list to the estimated pixel scroll value [targetValue]. */
suspend fun scrollLazyListTo(
    listState: LazyListState,
    estimatedItemSizePx: Float,
    viewportHeightPx: Float,
    targetValue: Int,
    currentValue: Int?,
    maxValue: Int?,
) {
    val totalItemsCount = listState.layoutInfo.totalItemsCount
    if (totalItemsCount == 0) return
    val metrics = lazyListScrollbarMetrics(listState, estimatedItemSizePx, viewportHeightPx)
    // The caller's maximum wins over a fresh estimate, so a drag keeps using its press-time range.
    val resolvedMaxValue = maxValue ?: metrics.maxValue
    if (isAtScrollEnd(targetValue, resolvedMaxValue)) {
        scrollLazyListToEnd(listState)
        return
    }
    // Without a current value the freshly estimated position is used.
    val delta = (targetValue - (currentValue ?: metrics.value)).toFloat()
    if (delta == 0f) return
    val viewportHeight = listState.layoutInfo.viewportSize.height
    // Within one viewport, the raw delta is applied first and any unconsumed remainder of 1 px or
    // more is handed to the suspending scrollBy.
    if (abs(delta) <= viewportHeight) {
        val consumed = listState.dispatchRawDelta(delta)
        val remaining = delta - consumed
        if (abs(remaining) >= 1f) {
            listState.scrollBy(remaining)
        }
        return
    }
    val spacing = listState.layoutInfo.mainAxisItemSpacing
    val referencePosition = referenceVisibleItemPosition(listState.layoutInfo.visibleItemsInfo, spacing)
    // Beyond that, the target is converted to an item index and offset with the average stride,
    // meaning item size plus spacing.
    val itemStridePx = (if (referencePosition == null) {
        estimatedItemSizePx
    } else {
        averageItemSize(listState.layoutInfo.visibleItemsInfo, referencePosition, spacing, estimatedItemSizePx)
    }) + spacing
    // Example: target 5000 and stride 58 give item 86, since 5000 / 58 is about 86.2, with offset
    // 5000 - 4988 = 12. The index is capped at the last item.
    val itemIndex = (targetValue / itemStridePx).toInt().coerceIn(0, (totalItemsCount - 1).coerceAtLeast(0))
    val itemOffset = (targetValue - itemIndex * itemStridePx).roundToInt().coerceAtLeast(0)
    listState.scrollToItem(itemIndex, itemOffset)
}

/**
 * Grab offset below the thumb top: the real distance when the press is on the thumb, otherwise
 * half the thumb height.
 */
private fun thumbCenterOffset(
    start: Offset,
    geometry: TangleVerticalScrollbarGeometry,
): Float = if (geometry.hitsThumb(start)) {
    start.y - geometry.thumbTopPx
} else {
    geometry.thumbHeightPx / 2f
}

/** Scroll value for a thumb dragged by a pointer at [pointerY], holding it [thumbCenterOffsetPx] below its top. */
fun scrollValueForThumbDrag(
    pointerY: Float,
    thumbCenterOffsetPx: Float,
    geometry: TangleVerticalScrollbarGeometry,
): Int = scrollValueForThumbTop(
    (pointerY - thumbCenterOffsetPx).coerceIn(geometry.trackStartPx, geometry.trackEndPx - geometry.thumbHeightPx),
    geometry.trackStartPx,
    geometry.thumbTravelPx,
    geometry.maxScrollValue,
)

fun scrollValueForThumbTop(
    thumbTopPx: Float,
    trackStartPx: Float,
    thumbTravelPx: Float,
    maxScrollValue: Int,
): Int {
    // A zero range or a thumb that fills the track maps everything to 0, which also avoids
    // dividing by zero travel.
    if (maxScrollValue <= 0 || thumbTravelPx <= 0f) return 0
    // Example: thumb top 76, track start 4, travel 144 and maximum 600 give 72 / 144 * 600 = 300.
    return ((thumbTopPx - trackStartPx).coerceIn(0f, thumbTravelPx) / thumbTravelPx * maxScrollValue)
        .roundToInt()
        .coerceIn(0, maxScrollValue)
}

/** Geometry of a scrollbar centered in its own gutter, with the track shortened by the given insets. */
fun lazyListScrollbarGeometry(
    viewportHeightPx: Float,
    maxScrollValue: Int,
    scrollValue: Int,
    trackPaddingPx: Float,
    minThumbLengthPx: Float,
    thumbWidthPx: Float,
    viewportWidthPx: Float,
    topInsetPx: Float,
    bottomInsetPx: Float,
): TangleVerticalScrollbarGeometry? {
    // A zero range yields no scrollbar; callers treat null as nothing to draw or hit.
    if (maxScrollValue <= 0) return null
    // Negative insets count as zero, so the track never extends past its padding.
    val trackStartPx = trackPaddingPx + topInsetPx.coerceAtLeast(0f)
    val trackEndPx = viewportHeightPx - trackPaddingPx - bottomInsetPx.coerceAtLeast(0f)
    val trackLength = trackEndPx - trackStartPx
    if (trackLength <= 0f || !trackLength.isFinite()) return null
    // The thumb length is track^2 / (track + range), kept between the minimum length and the
    // track. Example: track 192 and range 600 give 36864 / 792, about 46.5 px, before the minimum
    // applies.
    val thumbHeightPx = (trackLength * trackLength / (trackLength + maxScrollValue))
        .coerceAtLeast(minThumbLengthPx)
        .coerceAtMost(trackLength)
    val thumbTravelPx = (trackLength - thumbHeightPx).coerceAtLeast(0f)
    val thumbOffsetPx = thumbTravelPx * scrollValue / maxScrollValue
    // Centered across the whole width, since this layout owns a dedicated gutter.
    val thumbLeftPx = ((viewportWidthPx - thumbWidthPx) / 2f).coerceAtLeast(0f)
    // The sixth argument is 0 here, while verticalScrollbarGeometry passes the gutter's left edge.
    return TangleVerticalScrollbarGeometry(
        thumbLeftPx,
        trackStartPx + thumbOffsetPx,
        thumbWidthPx,
        thumbHeightPx,
        thumbTravelPx,
        0f,
        trackStartPx,
        trackEndPx,
        maxScrollValue,
        scrollValue,
    )
}

/**
 * Same length formula along the width, with the thumb centered vertically in the box.
 */
private fun horizontalScrollbarOverlayGeometry(
    viewportWidthPx: Float,
    maxScrollValue: Int,
    scrollValue: Int,
    trackPaddingPx: Float,
    minThumbLengthPx: Float,
    thumbHeightPx: Float,
    viewportHeightPx: Float,
): TangleHorizontalScrollbarGeometry? {
    if (maxScrollValue <= 0) return null
    val trackLength = viewportWidthPx - trackPaddingPx * 2f
    if (trackLength <= 0f || !trackLength.isFinite()) return null
    val thumbWidthPx = (trackLength * trackLength / (trackLength + maxScrollValue))
        .coerceAtLeast(minThumbLengthPx)
        .coerceAtMost(trackLength)
    val thumbTravelPx = (trackLength - thumbWidthPx).coerceAtLeast(0f)
    val thumbOffsetPx = thumbTravelPx * scrollValue / maxScrollValue
    // Centered in the full height, because the box itself is the gutter.
    val thumbTopPx = ((viewportHeightPx - thumbHeightPx) / 2f).coerceAtLeast(0f)
    return TangleHorizontalScrollbarGeometry(
        trackPaddingPx + thumbOffsetPx,
        thumbTopPx,
        thumbWidthPx,
        thumbHeightPx,
        thumbTravelPx,
        0f,
        trackPaddingPx,
        viewportWidthPx - trackPaddingPx,
        maxScrollValue,
        scrollValue,
    )
}

/** Geometry of a scrollbar centered in a gutter of [gutterWidthPx] along the right edge. */
private fun verticalScrollbarGeometry(
    viewportWidthPx: Float,
    viewportHeightPx: Float,
    maxScrollValue: Int,
    scrollValue: Int,
    trackPaddingPx: Float,
    minThumbLengthPx: Float,
    thumbWidthPx: Float,
    gutterWidthPx: Float,
): TangleVerticalScrollbarGeometry? {
    // Used by the in-place vertical scrollbars; the track is the full height minus padding at both
    // ends.
    if (maxScrollValue <= 0) return null
    val trackLength = viewportHeightPx - trackPaddingPx * 2f
    if (trackLength <= 0f || !trackLength.isFinite()) return null
    val thumbHeightPx = (trackLength * trackLength / (trackLength + maxScrollValue))
        .coerceAtLeast(minThumbLengthPx)
        .coerceAtMost(trackLength)
    val thumbTravelPx = (trackLength - thumbHeightPx).coerceAtLeast(0f)
    val thumbOffsetPx = thumbTravelPx * scrollValue / maxScrollValue
    // The thumb is centered in the right-edge gutter. Example: width 300, gutter 12 and thumb 6
    // give 300 - 6 - 3 = 291; the gutter's left edge, 288, is the sixth argument below.
    val thumbLeftPx = (viewportWidthPx - gutterWidthPx / 2f - thumbWidthPx / 2f).coerceAtLeast(0f)
    return TangleVerticalScrollbarGeometry(
        thumbLeftPx,
        trackPaddingPx + thumbOffsetPx,
        thumbWidthPx,
        thumbHeightPx,
        thumbTravelPx,
        (viewportWidthPx - gutterWidthPx).coerceAtLeast(0f),
        trackPaddingPx,
        viewportHeightPx - trackPaddingPx,
        maxScrollValue,
        scrollValue,
    )
}

/** Geometry of a scrollbar centered in a gutter of [gutterHeightPx] along the bottom edge. */
private fun horizontalScrollbarGeometry(
    viewportWidthPx: Float,
    viewportHeightPx: Float,
    maxScrollValue: Int,
    scrollValue: Int,
    trackPaddingPx: Float,
    minThumbLengthPx: Float,
    thumbHeightPx: Float,
    gutterHeightPx: Float,
): TangleHorizontalScrollbarGeometry? {
    // Same mapping as the vertical version with the axes swapped; the gutter sits along the bottom
    // edge.
    if (maxScrollValue <= 0) return null
    val trackLength = viewportWidthPx - trackPaddingPx * 2f
    if (trackLength <= 0f || !trackLength.isFinite()) return null
    val thumbWidthPx = (trackLength * trackLength / (trackLength + maxScrollValue))
        .coerceAtLeast(minThumbLengthPx)
        .coerceAtMost(trackLength)
    val thumbTravelPx = (trackLength - thumbWidthPx).coerceAtLeast(0f)
    val thumbOffsetPx = thumbTravelPx * scrollValue / maxScrollValue
    // Centered in the bottom gutter. Example: height 200, gutter 12 and thumb 6 give 200 - 6 - 3 =
    // 191.
    val thumbTopPx = (viewportHeightPx - gutterHeightPx / 2f - thumbHeightPx / 2f).coerceAtLeast(0f)
    return TangleHorizontalScrollbarGeometry(
        trackPaddingPx + thumbOffsetPx,
        thumbTopPx,
        thumbWidthPx,
        thumbHeightPx,
        thumbTravelPx,
        (viewportHeightPx - gutterHeightPx).coerceAtLeast(0f),
        trackPaddingPx,
        viewportWidthPx - trackPaddingPx,
        maxScrollValue,
        scrollValue,
    )
}

/**
 * Scrolls by the difference between the pointer's target value and the current value, so repeated
 * calls with the same pointer position add nothing.
 */
private fun scrollToThumbPosition(state: ScrollState, geometry: TangleVerticalScrollbarGeometry, pointerY: Float) {
    state.dispatchRawDelta((scrollValueForVerticalPointer(pointerY, geometry) - state.value).toFloat())
}

/**
 * Horizontal counterpart, mapping the pointer x.
 */
private fun scrollToThumbPosition(state: ScrollState, geometry: TangleHorizontalScrollbarGeometry, pointerX: Float) {
    state.dispatchRawDelta((scrollValueForHorizontalPointer(pointerX, geometry) - state.value).toFloat())
}

/** Scroll value that centers a thumb of [thumbLengthPx] on [pointerPx] within the track. */
fun scrollValueForThumbCenter(
    pointerPx: Float,
    trackStartPx: Float,
    trackEndPx: Float,
    thumbLengthPx: Float,
    thumbTravelPx: Float,
    maxScrollValue: Int,
): Int {
    // Guards keep the division by thumbTravelPx from dividing by zero and return 0 when there is
    // no range.
    if (maxScrollValue <= 0 || thumbTravelPx <= 0f) return 0
    if (trackEndPx - trackStartPx <= 0f) return 0
    // The thumb is centered on the pointer, its top clamped into the track, and the offset from
    // track start scaled to the range. Example: pointer 100, track 4..196, thumb 48, travel 144
    // and range 600 give 300.
    return (((pointerPx - thumbLengthPx / 2f).coerceIn(trackStartPx, trackEndPx - thumbLengthPx) - trackStartPx) /
        thumbTravelPx * maxScrollValue).roundToInt().coerceIn(0, maxScrollValue)
}

private fun scrollValueForVerticalPointer(pointerY: Float, geometry: TangleVerticalScrollbarGeometry): Int =
    scrollValueForThumbCenter(
        pointerY,
        geometry.trackStartPx,
        geometry.trackEndPx,
        geometry.thumbHeightPx,
        geometry.thumbTravelPx,
        geometry.maxScrollValue,
    )

/**
 * Same mapping as scrollValueForThumbCenter, applied to x and the thumb width.
 */
private fun scrollValueForHorizontalPointer(pointerX: Float, geometry: TangleHorizontalScrollbarGeometry): Int {
    if (geometry.maxScrollValue <= 0 || geometry.thumbTravelPx <= 0f) return 0
    if (geometry.trackEndPx - geometry.trackStartPx <= 0f) return 0
    return (((pointerX - geometry.thumbWidthPx / 2f)
        .coerceIn(geometry.trackStartPx, geometry.trackEndPx - geometry.thumbWidthPx) - geometry.trackStartPx) /
        geometry.thumbTravelPx * geometry.maxScrollValue).roundToInt().coerceIn(0, geometry.maxScrollValue)
}

// The scrollbars under the names their other callers use; [visible] is the flag the scrollbars
// above take as showScrollbar.

fun Modifier.verticalScrollbar(state: ScrollState, visible: Boolean): Modifier = tangleVerticalScrollbar(state, visible)

/**
 * Same behavior as verticalScrollbar; only the name differs.
 */
fun Modifier.dragScrollable(state: ScrollState, visible: Boolean): Modifier = tangleVerticalScrollbar(state, visible)

fun Modifier.dragScrollbar(state: ScrollState, visible: Boolean): Modifier = tangleVerticalScrollbar(state, visible)

fun Modifier.horizontalDragScroll(state: ScrollState, visible: Boolean): Modifier = tangleHorizontalScrollbar(state, visible)

fun Modifier.tangleLazyListVerticalScrollbar(
    state: LazyListState,
    showHandle: Boolean,
    contentPaddingEnd: Dp,
): Modifier = tangleVerticalScrollbar(state, showHandle, contentPaddingEnd)

/**
 * Forwards all three arguments unchanged to the overlay.
 */
@Composable
fun HorizontalScrollbar(state: ScrollState, visible: Boolean, modifier: Modifier = Modifier) =
    TangleHorizontalScrollbarOverlay(state, visible, modifier)

/** A table's vertical scrollbar, [topPadding] under its top and [endPadding] from its end; its rows are table rows. */
@Composable
fun LazyListScrollbar(
    state: LazyListState,
    visible: Boolean,
    topPadding: Dp,
    modifier: Modifier = Modifier,
    topInset: Dp = 0.dp,
    endPadding: Dp = 0.dp,
) = TangleLazyListVerticalScrollbarOverlay(
    state, visible, TangleTableRowHeight, modifier.padding(top = topPadding, end = endPadding), topInset,
)
