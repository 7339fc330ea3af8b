package com.velnoro.app.ui.screens.sources

/** What a music service's settings page shows: its connect surface (Empty), a saved account signed out, or the connected account. */
enum class SettingsOAuthSourcePageState {
    Empty,
    Disconnected,
    Connected,
}
