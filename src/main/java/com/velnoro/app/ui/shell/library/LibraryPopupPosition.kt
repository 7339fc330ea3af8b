package com.velnoro.app.ui.shell.library

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/** [offset], a place in the window, packed as a popup's anchor: x in the high 32 bits, y in the low. */
internal fun packedAnchor(offset: IntOffset): Long = (offset.x.toLong() shl 32) or (offset.y.toLong() and 0xFFFFFFFFL)

/** Opens a popup with its top left corner at [anchor] (a [packedAnchor]), moved in so that it stays inside the window. */
internal fun popupPositionProvider(anchor: Long): PopupPositionProvider = object : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset = IntOffset(
        (anchor shr 32).toInt().coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0)),
        anchor.toInt().coerceIn(0, (windowSize.height - popupContentSize.height).coerceAtLeast(0)),
    )
}
internal fun popupPositionProvider(anchor: IntOffset): PopupPositionProvider = popupPositionProvider(packedAnchor(anchor))
