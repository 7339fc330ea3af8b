/*
 * Holds the status card's figures as display strings, and the sync label defaults to "Last sync".
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.runtime.Immutable

@Immutable
data class SourceOverviewStatusCardMetrics(
    val lists: String,
    val tracks: String,
    val lastSync: String,
    val lastSyncLabel: String = "Last sync",
)
