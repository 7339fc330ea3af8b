/*
 * Maps each pending-sync kind to a short status line for display.
 */
package com.velnoro.player.ui.shell.compact

internal fun describePendingSync(kind: CompactListPendingSync): String =
    when (kind) {
        CompactListPendingSync.Rename -> "Renamed on next sync"
        CompactListPendingSync.Deletion -> "Deleted on next sync"
    }
