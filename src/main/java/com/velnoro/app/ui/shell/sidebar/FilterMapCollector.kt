package com.velnoro.app.ui.shell.sidebar

import kotlinx.coroutines.flow.FlowCollector

class FilterMapCollector<T>(
    private val collector: FlowCollector<Map<*, *>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit(value as Map<*, *>)
    }
}
