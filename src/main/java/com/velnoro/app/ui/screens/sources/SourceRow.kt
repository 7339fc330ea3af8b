package com.velnoro.app.ui.screens.sources

/** A source's row as the sources pages show it: whether it is on, and whether its sync is paused. */
interface SourceRow {
    val isEnabled: Boolean
    val isPaused: Boolean
}
