package com.velnoro.app

import com.velnoro.app.ui.shell.syncresolve.CombineSuggestionsState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps a CombineSuggestionsState flow to a Flow<Int> of suggestion counts.
class ItemCountFlow(
    private val source: Flow<CombineSuggestionsState>,
) : Flow<Int> {
    /**
     * Each collection wraps the collector anew; emissions pass through one-to-one, including
     * repeated equal counts.
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(ItemCountMapCollector(collector))
    }
}
