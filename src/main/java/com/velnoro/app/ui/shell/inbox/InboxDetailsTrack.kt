package com.velnoro.app.ui.shell.inbox

/** One package track as a details sheet shows it. */
data class InboxDetailsTrack(
    val ref: String,
    val number: Int?,
    val title: String,
    /** Pre-rendered state label. */
    val state: String,
    val unsure: Boolean,
)
