package com.velnoro.p3.ui.designsystem.components

/**
 * Model of an in-progress vertical scrollbar thumb drag.
 *
 * [grabOffsetY] is where the pointer hit within the thumb at drag start; for each
 * move the new thumb top is clamped into `[gutterLeftPx, trackTopPx - thumbHeightPx]`.
 */
data class TangleScrollbarDragSession(
    private val grabOffsetY: Float,
    val geometry: TangleVerticalScrollbarGeometry
) {
    fun hitTest(pointerY: Float): Int = DragHelpers.hitTest(pointerY, grabOffsetY, geometry)

    /**
     * Keeps the pointer's grab point fixed on the thumb while dragging, then clamps. coerceIn
     * throws if trackTopPx - thumbHeightPx is below gutterLeftPx.
     */
    fun clampedOffset(pointerY: Float): Float {
        val desiredThumbTop = pointerY - grabOffsetY
        return desiredThumbTop.coerceIn(
            geometry.gutterLeftPx,
            geometry.trackTopPx - geometry.thumbHeightPx
        )
    }
}
