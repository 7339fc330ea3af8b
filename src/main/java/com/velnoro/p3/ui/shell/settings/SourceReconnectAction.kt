package com.velnoro.p3.ui.shell.settings

/** What a source's Reconnect does: sign in again in the browser, Bandcamp's dialog, a Rekordbox sync, or nothing. */
enum class SourceReconnectAction { OAuthBrowser, BandcampDialog, RekordboxSync, None }
