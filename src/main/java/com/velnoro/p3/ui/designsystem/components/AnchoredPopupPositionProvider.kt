/*
 * Positions a popup just below its anchor, with the popup's right edge lined up on the anchor's
 * right edge.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

internal class AnchoredPopupPositionProvider(
    private val gapPx: Int,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Example: anchor right 300, bottom 100, popup width 120 and gap 8 give (180, 108); window
        // size is not checked.
        return IntOffset(
            x = anchorBounds.right - popupContentSize.width,
            y = anchorBounds.bottom + gapPx,
        )
    }
}
