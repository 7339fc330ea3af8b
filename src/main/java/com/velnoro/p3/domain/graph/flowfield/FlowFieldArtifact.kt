package com.velnoro.p3.domain.graph.flowfield

/**
 * The library laid out as a map: each track in at least one list at a point near its lists
 * ([tracks]), the tracks in no list apart from them ([orphans]), and one [anchors] point per list.
 * Coordinates are world units (the camera scales them to pixels).
 */
data class FlowFieldArtifact(
    val tracks: List<FlowFieldPoint>,
    val orphans: List<FlowFieldPoint>,
    val anchors: List<FlowFieldAnchor>,
)

/** A track's place on the map; [id] is the track id as a string. */
data class FlowFieldPoint(val id: String, val x: Double, val y: Double)

/** The point a list's tracks gather around; [listId] is the list's key (TagKeys.keyOf). */
data class FlowFieldAnchor(val listId: String, val x: Double, val y: Double)
