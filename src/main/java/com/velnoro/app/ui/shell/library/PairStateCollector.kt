package com.velnoro.app.ui.shell.library

import com.velnoro.player.ui.shell.compact.ScrollOffsetState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class PairStateCollector(
    private val wasCollapsed: Ref.BooleanRef,
    private val offsetState: ScrollOffsetState,
) : FlowCollector<Pair<Boolean, Boolean>> {
    // A false first value arms the flag; the next true first value with a false second value collapses once.
    override suspend fun emit(value: Pair<Boolean, Boolean>) {
        val (collapsedActual, desired) = value
        if (!collapsedActual) {
            wasCollapsed.element = true
            return
        }
        // Collapse only after a false first value was seen, and only when the second value is
        // false.
        if (!wasCollapsed.element || desired) return
        // Disarm before collapsing so the next true first value does nothing until a false one
        // arrives again.
        wasCollapsed.element = false
        offsetState.collapse()
    }
}
