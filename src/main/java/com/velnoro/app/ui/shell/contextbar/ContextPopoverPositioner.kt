package com.velnoro.app.ui.shell.contextbar

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Left-edge-aligned popover placement under the trigger chip.
 */
internal class ContextPopoverPositioner(
  private val anchor: ContextPopoverAnchor,
  private val verticalOffset: Int,
) : PopupPositionProvider {
  /**
   * Ignores layoutDirection and popupContentSize, so the popover never flips for right-to-left
   * layouts or shifts to stay inside the window. Example: chip at y=40, height 32, offset 8 gives
   * top y=80.
   */
  override fun calculatePosition(
    anchorBounds: IntRect,
    windowSize: IntSize,
    layoutDirection: LayoutDirection,
    popupContentSize: IntSize,
  ): IntOffset {
    // Placement comes from the captured chip anchor in window coordinates; `anchorBounds` is ignored.
    return IntOffset(
      x = anchor.position.x,
      y = anchor.position.y + anchor.size.height + verticalOffset,
    )
  }
}
