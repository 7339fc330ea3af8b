package com.velnoro.app

import kotlinx.coroutines.flow.FlowCollector

/**
 * A [FlowCollector] that forwards each string label emitted to [action].
 */
class StringActionCollector(
    private val action: suspend (String) -> Unit,
) : FlowCollector<String> {
    /**
     * Suspends until action returns, so a slow action applies backpressure to the upstream flow.
     */
    suspend fun handleValue(value: String) = action(value)

    override suspend fun emit(value: String) = handleValue(value)
}
