package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Calls [rebind] with [state] and [source] when disposed.
 */
internal class StateRestorer(
    private val state: MutableState<Boolean>,
    private val source: State<Boolean>,
) : DisposableEffectResult {
    /**
     * On dispose, rebind receives the mutable state together with the source it is tied to.
     */
    override fun dispose() {
        rebind(state, source)
    }
}

/** Ties [state] back to the value of the [source] it follows. */
internal fun rebind(state: MutableState<Boolean>, source: State<Boolean>) {
    state.value = source.value
}
