package com.velnoro.p3.data.room.entities

/** An album title found on the library's tracks, with how many tracks carry it. */
data class AlbumEntity(
    val name: String,
    val trackCount: Int = 0,
)
