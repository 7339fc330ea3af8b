package com.velnoro.p3.domain.playback

import com.velnoro.p3.domain.core.ExternalPlaybackLauncher
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.core.TrackSource
import com.velnoro.p3.domain.core.playbackUrl

/**
 * Decides how each of a track's sources is played, and in which order the player tries them: the
 * file player's sources first (files here, then files and streams at web addresses), then the
 * services' embedded players, then pages opened outside the program.
 */
class PlaybackEvents {
    /** Every source of [track] with its mechanism, in the order they are tried; unplayable ones last. */
    fun playbackSourcesOf(track: Track2): List<PlaybackSource> =
        track.sources.map(::mechanismOf).sortedBy { it.mechanism.ordinal }

    /** The sources of [track] that something can play, in the order they are tried. */
    fun sourcesFor(track: Track2): List<PlaybackSource> =
        playbackSourcesOf(track).filter { it.mechanism != PlaybackMechanism.UNAVAILABLE }

    /** How [source] is played, or null when nothing can play it. */
    fun sourceFor(source: TrackSource): PlaybackSource? =
        mechanismOf(source).takeIf { it.mechanism != PlaybackMechanism.UNAVAILABLE }

    private fun mechanismOf(trackSource: TrackSource): PlaybackSource {
        val id = trackSource.idAtSource
        val isWebAddress = id.startsWith("http://") || id.startsWith("https://")
        fun of(mechanism: PlaybackMechanism, url: String? = id) =
            PlaybackSource(trackSource, if (url == null) PlaybackMechanism.UNAVAILABLE else mechanism, url.orEmpty())
        return when (val source = trackSource.source) {
            is Source.File -> if (isWebAddress) of(PlaybackMechanism.REMOTE_FILE) else of(PlaybackMechanism.FILE, playbackUrl(trackSource))
            // The DJ software's and iTunes' own entries point at the audio file they play.
            is Source.Rekordbox, is Source.ITunes ->
                trackSource.getMetadataWithKey("location")?.let { of(PlaybackMechanism.FILE, it) }
                    ?: if (isWebAddress) of(PlaybackMechanism.REMOTE_FILE) else of(PlaybackMechanism.FILE, id.takeIf { java.io.File(it).isAbsolute })
            is Source.OpenSubsonic -> of(PlaybackMechanism.SERVER_STREAM, trackSource.getMetadataWithKey("stream_url") ?: id)
            is Source.Bandcamp -> trackSource.getMetadataWithKey("streaming_url")?.let { of(PlaybackMechanism.DIRECT_STREAM, it) }
                ?: of(PlaybackMechanism.EXTERNAL, ExternalPlaybackLauncher.urlFor(trackSource))
            is Source.Soundcloud, is Source.RekordboxSoundcloud ->
                if (isWebAddress) of(PlaybackMechanism.SOUNDCLOUD_EMBED) else of(PlaybackMechanism.SOUNDCLOUD)
            is Source.YouTube -> of(PlaybackMechanism.EMBED)
            is Source.Spotify, is Source.SpotifyCsv -> of(PlaybackMechanism.SPOTIFY)
            is Source.Tidal -> of(PlaybackMechanism.TIDAL)
            is Source.RekordboxTidal -> of(PlaybackMechanism.TIDAL_EMBED)
            is Source.AppleMusic -> of(PlaybackMechanism.APPLE)
            is Source.Web -> of(PlaybackMechanism.WEB, ExternalPlaybackLauncher.urlFor(trackSource))
            is Source.Discogs, is Source.RekordboxBeatport, is Source.RekordboxBeatsource ->
                of(PlaybackMechanism.EXTERNAL, ExternalPlaybackLauncher.urlFor(trackSource))
            is Source.Vinyl, is Source.Tangle -> of(PlaybackMechanism.UNAVAILABLE)
        }
    }

    companion object {
        fun create(): PlaybackEvents = PlaybackEvents()
    }
}
