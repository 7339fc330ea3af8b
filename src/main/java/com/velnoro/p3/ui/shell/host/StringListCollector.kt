/*
 * Mirrors a flow of string lists into Compose state, so readers see the latest emission.
 */
package com.velnoro.p3.ui.shell.host

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Stores each emitted string list in [state]. */
internal class StringListCollector(private val state: MutableState<List<String>>) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        setStringListState(state, value)
    }
}

private fun setStringListState(state: MutableState<List<String>>, value: List<String>) {
    // Each emission replaces the whole list, and earlier values are not merged or kept.
    state.value = value
}
