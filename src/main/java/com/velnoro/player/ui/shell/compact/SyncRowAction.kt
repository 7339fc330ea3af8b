/*
 * Closed set of sync row actions: list-level actions carry only a key, track-level ones add a
 * rowKey, and KeepVersion also names a ReviewChangesPagerColumn.
 */
package com.velnoro.player.ui.shell.compact

import com.velnoro.app.ui.shell.syncresolve.ReviewChangesPagerColumn

sealed interface SyncRowAction {
    data class ToggleList(val key: String) : SyncRowAction
    data class KeepVersion(
        val key: String,
        val column: ReviewChangesPagerColumn,
    ) : SyncRowAction
    data class UndoTrack(val key: String, val rowKey: String) : SyncRowAction
    data class KeepTrack(val key: String, val rowKey: String) : SyncRowAction
    data class IgnoreTrack(val key: String, val rowKey: String) : SyncRowAction
    data class UndoList(val key: String) : SyncRowAction
}
