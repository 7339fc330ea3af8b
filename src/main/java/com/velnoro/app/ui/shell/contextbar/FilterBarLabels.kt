package com.velnoro.app.ui.shell.contextbar

/**
 * What the filter bar's row shows beside a local filter: its [label] ("Edited · name"), the
 * [buttonLabel] that clears or resets it and the [action] that saves it.
 */
data class FilterBarLabels(
    val label: String,
    val buttonLabel: String,
    val action: String,
)
