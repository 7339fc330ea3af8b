package com.velnoro.app.ui.shell.settings

/** One ignored difference as the settings list it: what it is about, and which change. */
data class IgnoredDifference(
    val id: String,
    val title: String,
    val detail: String,
)
