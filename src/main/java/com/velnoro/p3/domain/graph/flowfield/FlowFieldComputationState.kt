package com.velnoro.p3.domain.graph.flowfield

/** Where the map's layout stands: the library graph shows a pill, a placeholder or nothing for each. */
sealed class FlowFieldComputationState {
    /** Nothing asked for yet. */
    data object Idle : FlowFieldComputationState()

    /** Reading the library. */
    data object Computing : FlowFieldComputationState()

    /** The library changed while a layout was being worked out; another follows. */
    data object Queued : FlowFieldComputationState()

    /** Placing [placed] of [total] tracks. */
    data class Active(val placed: Int, val total: Int) : FlowFieldComputationState()

    /** The map is up to date. */
    data object Ready : FlowFieldComputationState()

    data class Failed(val message: String) : FlowFieldComputationState()
}
