package com.velnoro.p3.data.room.entities

/** A genre found on the library's tracks, with how many tracks carry it. */
data class GenreEntity(
    val name: String,
    val trackCount: Int = 0,
)
