package com.velnoro.p3.data.room.entities

/**
 * A track as one source knows it. A track merged into another keeps its row with [mergedIntoId]
 * set, so the merge can be undone; the library shows only tracks that are not merged away.
 */
data class TrackEntity(
    val id: Long = 0,
    val sourceId: Long? = null,
    val idAtSource: String? = null,
    val mergedIntoId: Long? = null,
    val title: String = "",
    val artist: String = "",
    val album: String = "",
    val genre: String? = null,
    val comment: String? = null,
    val label: String? = null,
    val colorId: Int? = null,
    val colorName: String? = null,
    val durationMs: Long? = null,
    val bpm: Double? = null,
    val musicalKey: String? = null,
    val releaseDate: String? = null,
    val coverUrl: String? = null,
    val filePath: String? = null,
    val url: String? = null,
    val isrc: String? = null,
    val rating: Int? = null,
    val playCount: Int = 0,
    val addedAt: Long = 0,
    val updatedAt: Long = 0,
)
