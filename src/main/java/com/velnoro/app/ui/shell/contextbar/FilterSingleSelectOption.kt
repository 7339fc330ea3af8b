/*
 * Immutable id and label pair, visible only within this module.
 */
package com.velnoro.app.ui.shell.contextbar

internal data class FilterSingleSelectOption(
    val id: String,
    val label: String,
)
