/*
 * Plain display data for one held live-sync row.
 */
package com.velnoro.app.ui.shell.settings

data class LiveSyncHeldRow(
    val sourceId: Long,
    val tagIdAtSource: String,
    val title: String,
    val detail: String,
)
