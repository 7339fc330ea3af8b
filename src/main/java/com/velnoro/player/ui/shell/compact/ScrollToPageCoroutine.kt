/*
 * Suspend function object that animates pagerState to the page fixed at construction, suspending
 * until the scroll animation finishes.
 */
package com.velnoro.player.ui.shell.compact

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

internal class ScrollToPageCoroutine(
    private val pagerState: PagerState,
    private val page: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        pagerState.animateScrollToPage(page)
    }
}
