package com.velnoro.player.ui.components

/** The music services whose web players the overlay shows. */
enum class WebPlayerKind {
    YouTube,
    SoundCloud,
    Spotify,
    AppleMusic,
    Tidal,
}
