/*
 * Supplies combineInternal with a null-filled array, one slot per flow.
 */
package com.velnoro.app.ui.shell.sidebar

import kotlinx.coroutines.flow.Flow

internal class FlowValueArrayFactory(
    private val flows: Array<Flow<*>>,
) {
    fun createValueArray(): Array<Any?> = arrayOfNulls(flows.size)
}
