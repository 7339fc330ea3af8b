/*
 * Binds openAdvancedFilterMenu to the callbacks, target holder, three anchor holders and flag
 * holder captured at construction, exposing it as a no-argument function. Because holders rather
 * than their values are captured, the called function receives whatever they contain at call time.
 */
package com.velnoro.app.ui.shell.contextbar

import androidx.compose.runtime.MutableState

internal class OpenAdvancedMenuRef(private val callbacks: ContextFilterBarCallbacks, private val targetState: MutableState<FilterMenuTarget?>, private val anchorState: MutableState<ContextPopoverAnchor?>, private val secondAnchorState: MutableState<ContextPopoverAnchor?>, private val thirdAnchorState: MutableState<ContextPopoverAnchor?>, private val flagState: MutableState<Boolean>) : () -> Unit {
    fun openAdvanced() = openAdvancedFilterMenu(callbacks, targetState, anchorState, secondAnchorState, thirdAnchorState, flagState)

    override fun invoke() = openAdvanced()
}
