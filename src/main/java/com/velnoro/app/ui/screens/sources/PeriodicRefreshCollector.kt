/*
 * Collects Long ticks and calls owner.observeAuthState() once for each tick, ignoring the tick
 * value.
 */
package com.velnoro.app.ui.screens.sources

import kotlinx.coroutines.flow.FlowCollector

internal class PeriodicRefreshCollector(
    private val owner: SourcesViewModel5,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) = onTick(value)

    suspend fun onTick(value: Long) {
        owner.observeAuthState()
    }
}
