/*
 * Sends downstream only the number of suggestions in each state; a state with an empty suggestion
 * list emits 0.
 */
package com.velnoro.app

import com.velnoro.app.ui.shell.syncresolve.CombineSuggestionsState
import kotlinx.coroutines.flow.FlowCollector

class ItemCountMapCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<CombineSuggestionsState> {
    override suspend fun emit(value: CombineSuggestionsState) {
        collector.emit(value.suggestions.size)
    }
}
