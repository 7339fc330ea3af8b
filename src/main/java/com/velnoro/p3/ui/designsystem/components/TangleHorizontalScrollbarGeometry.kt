package com.velnoro.p3.ui.designsystem.components

import androidx.compose.ui.geometry.Offset

/** Pixel geometry of a horizontal scrollbar's thumb and track. */
data class TangleHorizontalScrollbarGeometry(
    val thumbLeftPx: Float,
    val thumbTopPx: Float,
    val thumbWidthPx: Float,
    val thumbHeightPx: Float,
    val maxThumbOffsetPx: Float,
    val gutterTopPx: Float,
    val trackLeftPx: Float,
    val trackRightPx: Float,
    val maxScrollValue: Int,
    val scrollValue: Int
) {
    /**
     * Both edges are inclusive, so a touch exactly on the thumb border counts as a hit.
     */
    fun hitsThumb(offset: Offset): Boolean {
        val left = thumbLeftPx
        val right = thumbLeftPx + thumbWidthPx
        val top = thumbTopPx
        val bottom = thumbTopPx + thumbHeightPx
        return offset.x in left..right && offset.y in top..bottom
    }

    /**
     * Only the top bound is checked vertically, so any point at or below the gutter top within the
     * track's horizontal span counts.
     */
    fun hitsTrack(position: Offset): Boolean = position.y >= gutterTopPx &&
        position.x >= trackLeftPx && position.x <= trackRightPx

    // The names the scrollbar code in DragHelpers reads, shared with the vertical geometry.
    val trackStartPx: Float get() = trackLeftPx
    val trackEndPx: Float get() = trackRightPx
    val thumbTravelPx: Float get() = maxThumbOffsetPx
}
