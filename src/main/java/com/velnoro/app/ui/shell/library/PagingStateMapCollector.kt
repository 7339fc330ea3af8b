package com.velnoro.app.ui.shell.library

import androidx.compose.runtime.State
import androidx.paging.PagingData
import androidx.paging.map
import kotlinx.coroutines.flow.FlowCollector

class PagingStateMapCollector(
    private val collector: FlowCollector<PagingData<Any>>,
    private val state: State<*>,
) : FlowCollector<PagingData<Any>> {
    override suspend fun emit(value: PagingData<Any>) {
        // Each emission gets a new mapping lambda, which holds the state object rather than a
        // snapshot of its value.
        collector.emit(value.map(TrackVisibilityLambda(state)))
    }
}
