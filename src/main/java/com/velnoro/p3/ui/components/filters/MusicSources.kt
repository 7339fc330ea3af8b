/*
 * Provides one fixed, ordered list of music source names as plain strings.
 */
package com.velnoro.p3.ui.components.filters

object MusicSources {
    val sources: List<String> = listOf(
        "Rekordbox", "Soundcloud", "Spotify", "Tidal", "YouTube",
        "Bandcamp", "Discogs", "LocalFolder", "ExternalHarddrive",
        "USB", "CD", "Vinyl",
    )
}
