package com.velnoro.music.ui.designsystem.icons

/**
 * The kinds of library source that have their own icon, label and brand colours.
 */
enum class SourceKind {
    Spotify,
    SpotifyCsv,
    Rekordbox,
    Soundcloud,
    Tidal,
    YouTube,
    Discogs,
    Bandcamp,
    AppleMusic,
    ITunes,
    Tangle,
    Files,
    MusicServer,
    MusicServerFunkwhale,
    MusicServerNavidrome,
    MusicServerAmpache,
    Web,
    Generic,
    Overflow,
}
