package com.velnoro.p3.data.room.entities

/** A track colour that the library's tracks use. */
data class TrackColorEntity(
    val colorId: Int,
    val name: String,
)
