package com.velnoro.app.ui.shell.player

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope

/** Animates the scroll position back to the top. */
internal class ScrollToStartOnce(
    private val state: ScrollState,
) {
    suspend fun run(scope: CoroutineScope) {
        // Animates even when already at the top.
        state.animateScrollTo(0)
    }
}
