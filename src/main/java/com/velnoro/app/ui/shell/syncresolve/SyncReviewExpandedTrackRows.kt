/*
 * Bundles a list of track display rows with a boolean fallback flag.
 */
package com.velnoro.app.ui.shell.syncresolve

data class SyncReviewExpandedTrackRows(
    val rows: List<SyncReviewTrackDisplayRow>,
    val allowResultFallback: Boolean,
)
