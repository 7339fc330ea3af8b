package com.velnoro.p3.ui.support

import androidx.compose.ui.platform.Clipboard
import kotlinx.coroutines.delay

/** Writes clipboard text, retrying a few times with a short pause after each failure. */
internal class ClipboardCopier(
    private val clipboard: Clipboard,
) {
    suspend fun copyWithRetry(text: String) {
        // Up to five attempts with a 60 ms pause after each failure; if all fail, the text is
        // dropped without an error.
        repeat(MAX_ATTEMPTS) {
            try {
                clipboard.setClipEntry(text.toClipEntry())
                // Returning here ends the whole function, not just this attempt.
                return
            } catch (_: Throwable) {
                delay(60)
            }
        }
    }

    private companion object {
        const val MAX_ATTEMPTS = 5
    }
}
