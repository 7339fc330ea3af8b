/*
 * Packages closeFilterMenu with its two captured state holders as a no-argument function object,
 * so each invocation repeats that call.
 */
package com.velnoro.app.ui.shell.contextbar

import androidx.compose.runtime.MutableState

internal class CloseFilterMenuRef(private val targetState: MutableState<FilterMenuTarget?>, private val anchorState: MutableState<ContextPopoverAnchor?>) : () -> Unit {
    fun closeMenu() = closeFilterMenu(targetState, anchorState)

    override fun invoke() = closeMenu()
}
