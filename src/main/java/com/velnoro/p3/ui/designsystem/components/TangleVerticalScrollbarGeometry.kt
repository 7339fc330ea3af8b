/*
 * Holds the measured pixel layout of a vertical scrollbar's thumb and track with the scroll value
 * and its maximum. It answers whether a pointer position hits the thumb or the track.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.ui.geometry.Offset

data class TangleVerticalScrollbarGeometry(
    val thumbLeftPx: Float
    ,
    val thumbTopPx: Float
    ,
    val thumbWidthPx: Float
    ,
    val thumbHeightPx: Float
    ,
    val maxThumbOffsetPx: Float
    ,
    val gutterLeftPx: Float
    ,
    val trackTopPx: Float
    ,
    val trackBottomPx: Float
    ,
    val maxScrollValue: Int
    ,
    val scrollValue: Int
) {
    /**
     * Both bounds are inclusive: with thumbLeftPx 10 and thumbWidthPx 6, any x from 10 through 16
     * counts.
     */
    fun isInThumb(position: Offset): Boolean =
        position.x in thumbLeftPx..(thumbLeftPx + thumbWidthPx) &&
        position.y in thumbTopPx..(thumbTopPx + thumbHeightPx)

    /**
     * Only a left bound is checked on x, so any point right of gutterLeftPx between the track ends
     * counts, including points on the thumb.
     */
    fun isInTrack(position: Offset): Boolean =
        position.x >= gutterLeftPx &&
        position.y >= trackTopPx &&
        position.y <= trackBottomPx

    // The names the scrollbar code in DragHelpers reads, shared with the horizontal geometry.
    val trackStartPx: Float get() = trackTopPx
    val trackEndPx: Float get() = trackBottomPx
    val thumbTravelPx: Float get() = maxThumbOffsetPx
    fun hitsThumb(position: Offset): Boolean = isInThumb(position)
    fun hitsTrack(position: Offset): Boolean = isInTrack(position)
}
