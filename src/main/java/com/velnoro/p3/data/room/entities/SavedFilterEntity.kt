package com.velnoro.p3.data.room.entities

/** A filter the user saved; [payload] holds its rows as JSON. */
data class SavedFilterEntity(
    val id: String,
    val name: String,
    val description: String = "",
    val payload: String,
    val position: Int = 0,
    val updatedAt: Long = 0,
)
