package com.velnoro.p3.ui.designsystem.components

/**
 * Model of an in-progress vertical scrollbar thumb drag.
 *
 * [thumbCenterOffsetPx] is where the pointer hit within the thumb at drag start; for each move
 * the thumb top is kept that far above the pointer and clamped into the track, and the result is
 * mapped to a scroll value.
 */
data class TangleScrollbarDragSession(
    val thumbCenterOffsetPx: Float,
    val geometry: TangleVerticalScrollbarGeometry
) {
    fun hitTest(pointerY: Float): Int = scrollValueForThumbDrag(pointerY, thumbCenterOffsetPx, geometry)

    /**
     * Keeps the pointer's grab point fixed on the thumb while dragging, clamps the thumb into
     * `[trackStartPx, trackEndPx - thumbHeightPx]` and returns the scroll value for it.
     */
    fun clampedOffset(pointerY: Float): Int = hitTest(pointerY)
}
