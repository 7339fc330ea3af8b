package com.velnoro.p3.domain.graph.flowfield

/** What the map shows of its tracks and lists: titles, artists, artwork and list membership. */
data class FlowFieldRendererData(
    val tracks: List<FlowFieldTrackPresentation>,
    val lists: List<FlowFieldListPresentation>,
)

/** A track as the map shows it; [listIds] are the keys of the lists it is in. */
data class FlowFieldTrackPresentation(
    val id: String,
    val title: String,
    val artists: List<String>,
    val listIds: List<String>,
    /** A file path or web address of its cover, or null. */
    val artwork: String?,
)

/** A list as the map labels its region. */
data class FlowFieldListPresentation(val id: String, val name: String)
