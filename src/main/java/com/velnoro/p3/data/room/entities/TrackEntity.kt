package com.velnoro.p3.data.room.entities

/**
 * A library track: what is known about it. A track merged into another keeps its row with
 * [mergedIntoId] set, so the merge can be undone; the library shows only tracks not merged away.
 * [artists] and [genres] hold one name a line.
 */
data class TrackEntity(
    val id: Long = 0,
    val mergedIntoId: Long? = null,
    val title: String = "",
    val artists: String = "",
    val album: String? = null,
    val genres: String = "",
    /** ISO date, such as 2021-04-30. */
    val releaseDate: String? = null,
    val bpm: Float? = null,
    val musicalKey: String? = null,
    val durationSeconds: Int? = null,
    val starRating: Float? = null,
    val colorId: Int? = null,
    val colorName: String? = null,
    val label: String? = null,
    val comments: String? = null,
    val imageUrl: String? = null,
    val imagePath: String? = null,
    val addedAt: Long = 0,
    val updatedAt: Long = 0,
)
