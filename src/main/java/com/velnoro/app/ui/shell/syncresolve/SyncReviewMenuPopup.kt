package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.runtime.Composable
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
