package com.velnoro.app.ui.shell.player

import com.velnoro.app.PlayerViewModel.PlaybackState
import com.velnoro.mobilestreaming.playback.remote.RemotePlayerSource

/**
 * The remote player document that carries what [state] plays: YouTube and SoundCloud through
 * their packaged pages, Spotify signed in or as its web page, Tidal only signed in. Null for
 * everything else (files, Apple Music, web pages).
 */
fun remoteSourceOf(state: PlaybackState): RemotePlayerSource? = when (state) {
    is PlaybackState.PlayingYoutube -> RemotePlayerSource.YouTubeSource(state.videoId)
    is PlaybackState.PlayingSoundcloud -> RemotePlayerSource.SoundCloudSource(state.trackUrl)
    is PlaybackState.PlayingSpotify ->
        if (state.signedIn) RemotePlayerSource.SpotifySource(state.trackId) else RemotePlayerSource.SpotifyWebSource(state.trackId)
    is PlaybackState.PlayingTidal -> if (state.signedIn) RemotePlayerSource.TidalSource(state.trackId) else null
    else -> null
}
