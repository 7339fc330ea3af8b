package com.velnoro.app.ui.shell.syncresolve

/** One divergent playlist + its hold rows. */
internal data class SyncReviewNotSyncedPlaylistGroup(
    val tagIdAtSource: String,
    val name: String,
    val rows: List<SyncReviewNotSyncedTableRow>,
)
