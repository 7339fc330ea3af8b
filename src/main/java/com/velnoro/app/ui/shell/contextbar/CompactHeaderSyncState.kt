/*
 * Holds the sync flags a compact header reads: syncable, running, restoring.
 */
package com.velnoro.app.ui.shell.contextbar

internal data class CompactHeaderSyncState(
    val canSync: Boolean,
    val inProgress: Boolean,
    val restoring: Boolean,
)
