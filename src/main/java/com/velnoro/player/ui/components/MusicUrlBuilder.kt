package com.velnoro.player.ui.components

import io.ktor.http.encodeURLParameter

object MusicUrlBuilder {
    /** Spotify embed player URL for a track, with autoplay. */
    fun spotifyEmbedUrl(trackId: String): String =
        "https://open.spotify.com/embed/track/$trackId?utm_source=generator&autoplay=1"

    /** Spotify web link to a track. */
    fun spotifyTrackUrl(trackId: String): String = "https://open.spotify.com/track/$trackId"

    /** TIDAL web link to a track. */
    fun tidalTrackUrl(trackId: String): String = "https://tidal.com/track/$trackId"

    /** TIDAL embed player URL with analytics disabled. */
    fun tidalEmbedUrl(trackId: String): String =
        "https://embed.tidal.com/tracks/$trackId?disableAnalytics=true"

    /**
     * SoundCloud widget player URL for the given track URL; [visual] sets the
     * widget's visual mode.
     */
    fun soundCloudPlayerUrl(
        url: String,
        visual: Boolean,
    ): String {
        val params =
            "color=%23ff5500&auto_play=true&hide_related=true&show_comments=false" +
                "&show_user=true&show_reposts=false&show_teaser=false&visual=$visual"
        // Only the track URL is encoded, because it sits inside the url query parameter and its
        // own '?' and '&' would otherwise split the outer query. The fixed params are already
        // encoded, with %23 standing for '#'.
        return "https://w.soundcloud.com/player/?url=${url.encodeURLParameter()}&$params"
    }

    /** Apple Music embed player URL; a blank [country] falls back to "us". */
    fun appleMusicUrl(
        trackId: String,
        country: String = "us",
    ): String = "https://embed.music.apple.com/${country.trim().lowercase().ifBlank { "us" }}/song/$trackId?app=music"
}
