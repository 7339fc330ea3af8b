package com.velnoro.player.ui.components

/** The state an embedded web player reports through its page's bridge, by name. */
enum class EmbeddedPlaybackState {
    Loading,
    Buffering,
    Playing,
    Paused,
    Ended,
}

/** What the program asks an embedded web player to do. */
enum class EmbeddedPlaybackCommand {
    Pause,
    Resume,
}
