/*
 * Runs scroll plans against a LazyListState so that only the newest plan takes effect.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.foundation.lazy.LazyListState
import com.velnoro.p3.ui.keyboard.ScrollPlan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class LibraryScrollSync {
    private var scrollJob: Job? = null

    fun syncScroll(
        scope: CoroutineScope,
        state: LazyListState,
        plan: ScrollPlan,
    ) {
        // Cancelling first stops an earlier jump still in flight, so the list ends at the latest
        // target.
        scrollJob?.cancel()
        scrollJob =
            scope.launch {
                state.scrollToItem(
                    index = plan.index,
                    scrollOffset = plan.scrollOffset,
                )
            }
    }
}
