/*
 * Passes each value on to a collector of string-to-boolean maps.
 */
package com.velnoro.app.ui.shell.sidebar

import kotlinx.coroutines.flow.FlowCollector

class FilterMapCollector<T>(
    private val collector: FlowCollector<Map<String, Boolean>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast checks only that the value is a Map at runtime, not its key or value types.
        @Suppress("UNCHECKED_CAST")
        collector.emit(value as Map<String, Boolean>)
    }
}
