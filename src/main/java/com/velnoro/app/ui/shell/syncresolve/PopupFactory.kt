package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Returns an `onPreviewKeyEvent` handler that invokes [onEscape] when the ESC key goes down,
 * and leaves all other key events unconsumed.
 */
internal fun escapeKeyHandler(onEscape: () -> Unit): (KeyEvent) -> Boolean = { event ->
    if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
        // Returning true consumes the key down, so the ESC event is not passed on to other
        // handlers.
        onEscape()
        true
    } else {
        // Key up, including ESC's, stays unconsumed and keeps propagating.
        false
    }
}

/**
 * A `PopupPositionProvider` that mirrors the horizontal offset in RTL layout. In LTR the popup's
 * top-left is placed at `anchor.left + x`; in RTL at `anchor.right - contentWidth - x`. The `y`
 * offset is added to `anchor.top` in both directions.
 */
internal fun popupPositionProvider(offset: IntOffset): PopupPositionProvider = object : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset = when (layoutDirection) {
        // Positive offset.x moves the popup right from the anchor's left edge; the window size is
        // never used for clamping.
        LayoutDirection.Ltr -> IntOffset(
            x = anchorBounds.left + offset.x,
            y = anchorBounds.top + offset.y,
        )
        // Mirrors the LTR placement: anchor right 400, content width 120, offset x 16 gives x =
        // 264, so the popup's right edge sits 16 in from the anchor's right.
        LayoutDirection.Rtl -> IntOffset(
            x = anchorBounds.right - popupContentSize.width - offset.x,
            y = anchorBounds.top + offset.y,
        )
    }
}
