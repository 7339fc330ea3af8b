package com.velnoro.p3.ui.shell.sourcecontract

/** The sources that the connect surface (the empty state of a source's page) describes. */
enum class SourceContractSource {
    Bandcamp,
    Rekordbox,
    SpotifyCsv,
    ITunes,
    Files,
    AppleMusic,
    Discogs,
    SoundCloud,
    Spotify,
    Tidal,
    YouTubeMusic,
}
