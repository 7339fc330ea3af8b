package com.velnoro.p3.platform.spotify.models

/** Spotify's ids are 22 characters of base 62. */
object SpotifyValidator {
    private val ID = Regex("[0-9A-Za-z]{22}")

    fun isInvalidId(id: String?): Boolean = id == null || !ID.matches(id)

    fun isRejected(id: String?): Boolean = isInvalidId(id)
}
