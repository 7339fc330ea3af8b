package com.velnoro.app.ui.shell.contextbar

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Places a popup [offsetY] px below the anchor's top edge, with the
 * horizontal position computed from the anchor's left edge, the popup and
 * window widths and [marginPx].
 */
internal class ContextBarPopupPosition(
    private val offsetY: Int,
    private val marginPx: Int,
) : PopupPositionProvider {
    /**
     * Only the vertical position uses the anchor directly; layoutDirection is ignored, so
     * right-to-left layouts get the same x.
     */
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Horizontal placement is delegated so this popup shares the date editor's clamping of
        // width against the window and margin.
        val x = clampPopupOffset(
            preferred = anchorBounds.left,
            size = popupContentSize.width,
            available = windowSize.width,
            margin = marginPx,
        )
        // Measured from the anchor's top, not its bottom, so an offsetY smaller than the anchor
        // height overlaps it.
        return IntOffset(x, anchorBounds.top + offsetY)
    }
}
