package com.velnoro.player.ui.components

import com.velnoro.p3.domain.core.Clipboard2
import com.velnoro.p3.ui.screens.tracks.uimodel.PendingCaptureListItemUiModel

// Copies the item's source URL when it is present and not blank.
fun copySourceUrl(item: PendingCaptureListItemUiModel) {
    // A null URL returns without touching the clipboard. An empty or whitespace-only URL is
    // skipped too, so the clipboard is never overwritten with nothing.
    val url = item.sourceUrl ?: return
    if (url.isNotBlank()) Clipboard2.copyText(url)
}
