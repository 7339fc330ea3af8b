/*
 * Plain display data for one live-sync history entry and its undo flags.
 */
package com.velnoro.app.ui.shell.settings

data class LiveSyncHistoryRow(
    val id: Long,
    val title: String,
    val detail: String,
    val canUndo: Boolean,
    val undone: Boolean,
    val incoming: Boolean,
)
