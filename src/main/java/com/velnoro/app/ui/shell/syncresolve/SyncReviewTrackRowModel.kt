/*
 * Pairs a track id with its tangle, platform and result cells; copy() stays internal.
 */
package com.velnoro.app.ui.shell.syncresolve

@ConsistentCopyVisibility
data class SyncReviewTrackRowModel internal constructor(
    val trackIdAtSource: String,
    val tangleCell: SyncReviewCell,
    val platformCell: SyncReviewCell,
    val resultCell: SyncReviewCell,
)
