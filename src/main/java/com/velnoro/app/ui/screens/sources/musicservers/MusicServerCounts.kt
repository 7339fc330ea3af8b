package com.velnoro.app.ui.screens.sources.musicservers

/** Track counts for one music-server source. */
data class MusicServerCounts(
    val ownTracks: Int = 0,
    val favorites: Int = 0,
    val playlists: Int = 0,
    val onlyInCollection: Int = 0,
    /** Tracks found only on this server; they leave the library when the source is removed. */
    val onlyHere: Int = 0,
    /** Tracks that would stay, but without this server as somewhere they can be played from. */
    val alsoElsewhere: Int = 0,
    /** Tracks from this source that the user has tagged or put in their own playlists; they stay. */
    val keptInLists: Int = 0,
) {
    /** True when the source has no own tracks, favorites or playlists. */
    val isEmpty: Boolean
        get() = ownTracks == 0 && favorites == 0 && playlists == 0
}
