/*
 * Exposes updateAdvancedFilterMenuAnchor as an (IntOffset, IntSize) -> Unit function object,
 * binding its anchor, opened-flag and popover holders so callers pass only the measured offset and
 * size.
 */
package com.velnoro.app.ui.shell.contextbar

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

internal class UpdateAdvancedMenuAnchorRef(private val anchorState: MutableState<ContextPopoverAnchor?>, private val openedState: MutableState<Boolean>, private val popoverState: MutableState<ContextPopoverAnchor?>) : (IntOffset, IntSize) -> Unit {
    fun updateAnchor(offset: IntOffset, size: IntSize) = updateAdvancedFilterMenuAnchor(anchorState, openedState, popoverState, offset, size)

    override fun invoke(offset: IntOffset, size: IntSize) = updateAnchor(offset, size)
}
