package com.velnoro.p3.domain.targets

import com.velnoro.p3.domain.core.CreationTarget
import com.velnoro.p3.domain.core.PlatformListKind
import com.velnoro.p3.domain.core.PlatformListKinds
import com.velnoro.p3.domain.core.Source

/**
 * The kinds of list that can be made at a source: the library's playlists and tags, a service's
 * own playlists (and Rekordbox's tags). Sources the app only reads (iTunes, Discogs, Bandcamp, a
 * CSV import, vinyl, web pages, folders) make none.
 */
object CreationTargetResolver {
    fun resolve(source: Source): List<CreationTarget> = kindsFor(source).map { CreationTarget(source, it) }

    private fun kindsFor(source: Source): List<PlatformListKind> = when (source) {
        is Source.Tangle -> listOf(PlatformListKinds.Playlist, PlatformListKinds.Tag)
        is Source.Rekordbox -> listOf(PlatformListKinds.RekordboxPlaylist, PlatformListKinds.Tag)
        is Source.Spotify -> listOf(PlatformListKinds.SpotifyPlaylist)
        is Source.Tidal -> listOf(PlatformListKinds.TidalPlaylist)
        is Source.YouTube -> listOf(PlatformListKinds.YouTubePlaylists)
        is Source.Soundcloud -> listOf(PlatformListKinds.SoundCloudPlaylist)
        is Source.AppleMusic -> listOf(PlatformListKinds.AppleMusicPlaylist)
        is Source.OpenSubsonic -> listOf(PlatformListKinds.Playlist)
        else -> emptyList()
    }
}
