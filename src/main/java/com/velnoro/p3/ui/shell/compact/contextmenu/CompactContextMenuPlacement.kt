package com.velnoro.p3.ui.shell.compact.contextmenu

import androidx.compose.runtime.Immutable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size

/** Where the lifted preview and the menu card go: the preview's vertical shift, the menu's
 *  offset and height, and whether the menu sits below the preview and aligns to its end. */
@Immutable
internal data class CompactContextMenuPlacement(
    val previewShiftY: Float,
    val menuOffset: Offset,
    val menuHeight: Float,
    val below: Boolean,
    val alignEnd: Boolean,) {
    companion object {
        /**
         * Places the menu ([menuSize]) under the lifted preview ([frame]) where it fits inside [safe], else
         * above it; where neither fits, the preview moves up so that it and the menu fit, and the menu gets
         * what height is left. The menu lines up with the preview's end when the press ([pressX]) was on its
         * end half. [gap] parts the preview and the menu, [margin] keeps both off the safe edges.
         */
        fun make(frame: Rect, menuSize: Size, safe: Rect, pressX: Float, gap: Float, margin: Float): CompactContextMenuPlacement {
            val top = safe.top + margin
            val bottom = safe.bottom - margin
            val alignEnd = pressX > frame.center.x
            val x = (if (alignEnd) frame.right - menuSize.width else frame.left)
                .coerceIn(safe.left + margin, (safe.right - margin - menuSize.width).coerceAtLeast(safe.left + margin))
            if (frame.bottom + gap + menuSize.height <= bottom) {
                return CompactContextMenuPlacement(0f, Offset(x, frame.bottom + gap), menuSize.height, below = true, alignEnd = alignEnd)
            }
            if (frame.top - gap - menuSize.height >= top) {
                return CompactContextMenuPlacement(0f, Offset(x, frame.top - gap - menuSize.height), menuSize.height, below = false, alignEnd = alignEnd)
            }
            val shift = (bottom - (frame.bottom + gap + menuSize.height)).coerceAtLeast(top - frame.top)
            val menuTop = frame.bottom + shift + gap
            return CompactContextMenuPlacement(shift, Offset(x, menuTop), (bottom - menuTop).coerceAtLeast(0f).coerceAtMost(menuSize.height), below = true, alignEnd = alignEnd)
        }
    }
}
