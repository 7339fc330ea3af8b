/*
 * Forwards each false value to the downstream collector and drops every true value.
 */
package com.velnoro.trackmatch.ui.shell.combine

import kotlinx.coroutines.flow.FlowCollector

internal class BooleanFilterCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) downstream.emit(value)
    }
}
