package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties

/**
 * Wraps [Popup] with what every sync_review popup needs in common:
 *
 * - `focusable = true` — so the popup receives key events.
 * - `onPreviewKeyEvent = escapeKeyHandler(onDismissRequest)` — ESC dismisses the popup.
 */
@Composable
internal fun SyncReviewMenuPopup(
    positionProvider: PopupPositionProvider,
    onDismissRequest: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Without focusable the popup gets no key events, so the ESC handler would never fire; the
    // same dismiss callback serves outside taps and ESC.
    Popup(
        popupPositionProvider = positionProvider,
        onDismissRequest = onDismissRequest,
        properties = PopupProperties(
            focusable = true,
        ),
        onPreviewKeyEvent = escapeKeyHandler(onDismissRequest),
        content = content,
    )
}

/** Places a popup at [offset] from its anchor's top-left corner, kept inside the window. */
internal fun offsetPositionProvider(offset: IntOffset): PopupPositionProvider = object : PopupPositionProvider {
    override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize): IntOffset =
        IntOffset(
            (anchorBounds.left + offset.x).coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0)),
            (anchorBounds.top + offset.y).coerceIn(0, (windowSize.height - popupContentSize.height).coerceAtLeast(0)),
        )
}
