package com.velnoro.p3.domain.onboarding

import com.velnoro.p3.domain.core.SourceType

/**
 * A kind of source the first run offers to connect, with the [type] of source it adds. The entry
 * name is also the source card's test tag, so entries are never renamed.
 */
enum class SourceId(val type: SourceType) {
    Files(SourceType.LocalFolder),
    Spotify(SourceType.Spotify),
    SpotifyCsv(SourceType.SpotifyCsv),
    YouTube(SourceType.YouTube),
    SoundCloud(SourceType.Soundcloud),
    AppleMusic(SourceType.AppleMusic),
    Tidal(SourceType.Tidal),
    Discogs(SourceType.Discogs),
    Bandcamp(SourceType.Bandcamp),
    Rekordbox(SourceType.Rekordbox),
    ITunes(SourceType.ITunes),
    OpenSubsonic(SourceType.OpenSubsonic),
    ;

    companion object {
        // Other spellings that callers use for the same entries.
        val FILES get() = Files
        val LOCAL_FILES get() = Files
        val LocalFiles get() = Files
        val SPOTIFY get() = Spotify
        val SPOTIFY_CSV get() = SpotifyCsv
        val YOUTUBE get() = YouTube
        val YouTubeMusic get() = YouTube
        val SOUNDCLOUD get() = SoundCloud
        val Soundcloud get() = SoundCloud
        val APPLE_MUSIC get() = AppleMusic
        val TIDAL get() = Tidal
        val DISCOGS get() = Discogs
        val BANDCAMP get() = Bandcamp
        val REKORDBOX get() = Rekordbox
        val ITUNES get() = ITunes
        val Itunes get() = ITunes
    }
}
