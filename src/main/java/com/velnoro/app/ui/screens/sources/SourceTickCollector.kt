/*
 * Collects Unit signals and calls owner.refreshStatsFor() once per emission.
 */
package com.velnoro.app.ui.screens.sources

import kotlinx.coroutines.flow.FlowCollector

internal class SourceTickCollector(
    private val owner: SourcesViewModel5,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) = emitUnit(value)

    suspend fun emitUnit(value: Unit) {
        owner.refreshStatsFor()
    }
}
