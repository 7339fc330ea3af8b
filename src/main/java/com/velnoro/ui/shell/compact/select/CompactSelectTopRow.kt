/*
 * Immutable data for one top row: id, label, optional count text, and selected, syncing and
 * restoring flags.
 */
package com.velnoro.ui.shell.compact.select

import androidx.compose.runtime.Immutable

@Immutable
data class CompactSelectTopRow(
    val itemId: String,
    val label: String,
    val countLabel: String?,
    val selected: Boolean = false,
    val isSyncing: Boolean = false,
    val isRestoring: Boolean = false
)
