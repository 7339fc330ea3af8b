/*
 * Passes each emitted string, null included, to the search returns' stale pruning.
 */
package com.velnoro.mobile.ui.shell.host

import kotlinx.coroutines.flow.FlowCollector

internal class StaleReturnsCollector(
    private val returns: CompactSearchReturns,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        returns.pruneStale(value)
    }
}
