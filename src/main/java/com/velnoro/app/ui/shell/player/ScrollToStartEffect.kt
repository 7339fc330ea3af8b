/*
 * Animates a scroll state back to the top, but only when the given index is past the first.
 */
package com.velnoro.app.ui.shell.player

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope

internal class ScrollToStartEffect(
    private val index: Int,
    private val state: ScrollState,
) {
    suspend fun run(scope: CoroutineScope) {
        if (index > 0) state.animateScrollTo(0)
    }
}
