package com.velnoro.app.ui.shell.sidebar

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Positions a popup to the right of its anchor, falling back to the left side and then to
 * the window's right edge when it does not fit. The popup top aligns with the anchor top,
 * clamped so the popup stays inside the window.
 */
internal class SidebarPopoverPositionProvider(private val gapPx: Int) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val rightX = anchorBounds.right + gapPx
        // Mirrors the right-side placement, so the popup's right edge sits gapPx before the
        // anchor's left edge.
        val leftX = anchorBounds.left - gapPx - popupContentSize.width
        // With gapPx 8, anchor right 300, popup width 200 and window 480, rightX 308 would end at
        // 508, so the left side is tried next.
        val x = when {
            rightX + popupContentSize.width <= windowSize.width -> rightX
            leftX >= 0 -> leftX
            else -> (windowSize.width - popupContentSize.width).coerceAtLeast(0)
        }
        val y = anchorBounds.top
        // The upper bound is floored at 0, so coerceIn never gets a max below its min, even when
        // the popup is taller than the window.
        val clampedY = y.coerceIn(0, (windowSize.height - popupContentSize.height).coerceAtLeast(0))
        return IntOffset(x, clampedY)
    }
}
