/*
 * Clamps a ScrollState back to target when scrolled past it; positions at or before target stay
 * unchanged.
 */
package com.velnoro.app.ui.shell.contextbar

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope

internal class ScrollIntoRange(private val state: ScrollState, private val target: Int) {
    suspend fun runWith(scope: CoroutineScope) {
        if (state.value > target) state.scrollTo(target)
    }
}
