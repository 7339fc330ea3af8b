package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.runtime.DisposableEffectResult

/**
 * Clears the open pair of [filterState], if any, when disposed.
 */
internal class ListenerDisposable(
    private val filterState: ResolveDuplicatesFilterState?,
) : DisposableEffectResult {
    override fun dispose() {
        // With a null filterState disposal does nothing.
        filterState?.openPair = null
    }
}
