package com.velnoro.p3.domain.graph.flowfield

/** What the map shows for a track or list that has no name. */
data class FlowFieldDefaults(
    val untitledTrack: String,
    val unnamedList: String,
) {
    companion object {
        fun createDefault(): FlowFieldDefaults = FlowFieldDefaults(untitledTrack = "Untitled", unnamedList = "Untitled list")
    }
}
