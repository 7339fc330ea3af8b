package com.velnoro.p3.data.room.entities

/** A track as one source knows it, belonging to the library track [trackId]. */
data class SourceTrackEntity(
    val id: Long = 0,
    val trackId: Long,
    val sourceId: Long,
    val idAtSource: String,
    val title: String? = null,
    /** One name a line. */
    val artists: String = "",
    val bpm: Float? = null,
    val musicalKey: String? = null,
    val releaseDate: String? = null,
    val label: String? = null,
    val durationSeconds: Int? = null,
    val starRating: Float? = null,
    val comments: String? = null,
    val colorId: Int? = null,
    /** The source's own keys and values, as a JSON object. */
    val metadata: String = "",
)
