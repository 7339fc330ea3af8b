package com.velnoro.app.ui.shell.syncresolve

/**
 * One playlist row on a pager page. The page column decides which cell of every track row shows
 * and which badge the row carries. Only the After sync page adds row actions and undo.
 */
internal data class ReviewChangesListRowUiModel(
    val key: String,
    val name: String,
    val badge: ReviewChangesListBadge,
    val expanded: Boolean = false,
    val tracks: List<ReviewChangesTrackRowUiModel> = emptyList(),
    val conflict: ReviewChangesConflictUiModel? = null,
    /** After-sync page only: the list can be undone. */
    val canUndoList: Boolean = false,
)
