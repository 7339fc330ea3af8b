/*
 * Returns IntOffset.Zero for every call, so any popup using it sits at the window's top-left
 * corner. Anchor bounds, window size, content size and layout direction have no effect.
 */
package com.velnoro.player.ui.shell.compact

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Places popup content at the window origin, ignoring the anchor.
 */
internal object ZeroOffsetPopupPositionProvider : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset = IntOffset.Zero
}
