package com.velnoro.p3.data.room.entities

/** An artist name found on the library's tracks, with how many tracks carry it. */
data class ArtistEntity(
    val name: String,
    val trackCount: Int = 0,
)
