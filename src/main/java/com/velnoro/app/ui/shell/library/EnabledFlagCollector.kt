/*
 * Resets the collapsing toolbar's offset on every true emission and ignores false ones.
 */
package com.velnoro.app.ui.shell.library

import kotlinx.coroutines.flow.FlowCollector

internal class EnabledFlagCollector(
    private val state: CollapsingToolbarState,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) state.resetOffset()
    }
}
