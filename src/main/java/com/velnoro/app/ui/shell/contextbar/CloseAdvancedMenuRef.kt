/*
 * Wraps a call to closeAdvancedFilterMenu as a no-argument function object, passing the five
 * values captured at construction on every call.
 */
package com.velnoro.app.ui.shell.contextbar

import androidx.compose.runtime.MutableState

internal class CloseAdvancedMenuRef(private val flag: Boolean, private val callbacks: ContextFilterBarCallbacks, private val flagState: MutableState<Boolean>, private val widthState: MutableState<Int>, private val anchorState: MutableState<ContextPopoverAnchor?>) : () -> Unit {
    fun closeAdvanced() = closeAdvancedFilterMenu(flag, callbacks, flagState, widthState, anchorState)

    /**
     * Calling the object as a function runs exactly the same forwarding as closeAdvanced.
     */
    override fun invoke() = closeAdvanced()
}
