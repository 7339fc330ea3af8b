/*
 * Exposes updateFilterMenuAnchor as a three-argument function object taking a menu target with its
 * offset and size, while the column anchor map, target holder and anchor holder stay bound from
 * construction.
 */
package com.velnoro.app.ui.shell.contextbar

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.velnoro.p3.ui.components.filters.FilterColumnId

internal class UpdateFilterMenuAnchorRef(private val columnAnchors: SnapshotStateMap<FilterColumnId, ContextPopoverAnchor>, private val targetState: MutableState<FilterMenuTarget?>, private val anchorState: MutableState<ContextPopoverAnchor?>) : (FilterMenuTarget, IntOffset, IntSize) -> Unit {
    /**
     * The three call arguments follow the three bound values in that order; nothing is checked or
     * altered here.
     */
    fun updateAnchor(target: FilterMenuTarget, offset: IntOffset, size: IntSize) = updateFilterMenuAnchor(columnAnchors, targetState, anchorState, target, offset, size)

    override fun invoke(target: FilterMenuTarget, offset: IntOffset, size: IntSize) = updateAnchor(target, offset, size)
}
