/*
 * Immutable data for one store choice: its id, label and selected flag.
 */
package com.velnoro.app.ui.shell.compact.explore

import androidx.compose.runtime.Immutable

@Immutable
data class CompactStoreDemoOption(
    val id: String,
    val label: String,
    val selected: Boolean,
)
