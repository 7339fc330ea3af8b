/*
 * On each true emission, runs the callback the State holds at that moment; false values and null
 * callbacks are ignored.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

private class DismissSignalCollector(private val callback: State<(() -> Unit)?>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            callback.value?.invoke()
        }
    }
}
