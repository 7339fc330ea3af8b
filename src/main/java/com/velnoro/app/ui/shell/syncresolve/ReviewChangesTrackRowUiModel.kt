package com.velnoro.app.ui.shell.syncresolve

/**
 * One expanded track row. On the Tangle/Platform pages it reads as that column's cell; on the
 * After page `actions` is non-null only where the caller offers row actions.
 */
internal data class ReviewChangesTrackRowUiModel(
    val key: String,
    val title: String,
    val artist: String?,
    /** Null when this column's cell carries no operation or the row's action was undone. */
    val operationLabel: String?,
    /** The track exists on this column. */
    val present: Boolean,
    /** After page only: the row's actions, when offered. */
    val actions: SyncReviewRowActions?,
)
