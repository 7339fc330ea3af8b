package com.velnoro.app.ui.shell.settings

/** A browser listed in the Browser extension section. */
data class ConnectedBrowser(
    val deviceId: String,
    val name: String,
)
