/*
 * Turns openFilterMenu into a (FilterMenuTarget) -> Unit function object that supplies the column
 * anchor map, bar state, operator map, flag, callbacks and five state holders captured at
 * construction, adding only the target chosen per call.
 */
package com.velnoro.app.ui.shell.contextbar

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.velnoro.p3.ui.components.filters.FilterColumnId
import com.velnoro.p3.ui.components.filters.FilterOperator

/**
 * flag is a plain Boolean fixed when the instance is built, so a changed value needs a new
 * instance, while the maps and holders keep later writes visible.
 */
internal class OpenFilterMenuRef(private val columnAnchors: SnapshotStateMap<FilterColumnId, ContextPopoverAnchor>, private val barState: ContextFilterBarState, private val operators: SnapshotStateMap<FilterColumnId, FilterOperator>, private val flag: Boolean, private val callbacks: ContextFilterBarCallbacks, private val openedState: MutableState<Boolean>, private val widthState: MutableState<Int>, private val anchorState: MutableState<ContextPopoverAnchor?>, private val targetState: MutableState<FilterMenuTarget?>, private val popoverState: MutableState<ContextPopoverAnchor?>) : (FilterMenuTarget) -> Unit {
    fun openMenu(target: FilterMenuTarget) = openFilterMenu(columnAnchors, barState, operators, flag, callbacks, openedState, widthState, anchorState, targetState, popoverState, target)

    override fun invoke(target: FilterMenuTarget) = openMenu(target)
}
