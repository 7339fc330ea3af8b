package com.velnoro.p3.domain.playback.browsersession

/** What the settings show of the streaming sign-in taken from a browser: a status line and the import action's label, if any. */
data class SessionUiModel(
    val statusText: String,
    val actionLabel: String? = null,
)
