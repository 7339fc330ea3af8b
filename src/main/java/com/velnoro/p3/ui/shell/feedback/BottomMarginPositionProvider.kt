/*
 * Positions a popup from the window size alone; the anchor bounds and layout direction are
 * ignored.
 */
package com.velnoro.p3.ui.shell.feedback

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider
import kotlin.ranges.coerceAtLeast

/** Centers horizontally and bottom-aligns the popup with a fixed margin from the window bottom. */
internal class BottomMarginPositionProvider(private val bottomMarginPx: Int) : PopupPositionProvider {

    /**
     * Example: window 1080x2000, popup 600x200, margin 48 gives x = 240, y = 1752. Each axis is
     * clamped at zero, so an oversized popup pins to the left or top edge.
     */
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize
    ): IntOffset = IntOffset(
        x = ((windowSize.width - popupContentSize.width) / 2).coerceAtLeast(0),
        y = (windowSize.height - bottomMarginPx - popupContentSize.height).coerceAtLeast(0)
    )
}
