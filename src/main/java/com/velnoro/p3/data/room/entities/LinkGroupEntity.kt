package com.velnoro.p3.data.room.entities

/** A group of tags linked across sources; the uuid names the group outside this database. */
data class LinkGroupEntity(
    val id: Long = 0,
    val uuid: String,
)
