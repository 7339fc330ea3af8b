/*
 * Pairs the lists-card state with the status-card state for one overview row.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.runtime.Immutable

@Immutable
data class SourceOverviewRowModel(
    val lists: SourceListsState,
    val status: SourceOverviewStatus,
)
