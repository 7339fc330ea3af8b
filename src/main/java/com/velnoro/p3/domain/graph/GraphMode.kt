package com.velnoro.p3.domain.graph

/** Whether the graph is drawn flat or in space. */
enum class GraphMode {
    TwoD,
    ThreeD,
    ;

    companion object {
        val Default: GraphMode get() = TwoD
    }
}
