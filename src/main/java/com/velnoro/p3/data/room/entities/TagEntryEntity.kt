package com.velnoro.p3.data.room.entities

/** One place of a track in a list; [idAtSource] names the source track the entry refers to. */
data class TagEntryEntity(
    val id: Long = 0,
    val tagId: Long,
    val trackId: Long,
    val idAtSource: String? = null,
    /** The playlist's own id for this occurrence, at sources that have one. */
    val playlistItemIdAtSource: String? = null,
    val position: Int = 0,
    val addedAt: Long? = null,
)
