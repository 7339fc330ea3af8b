package com.velnoro.app.ui.shell.dialogs

/**
 * Dialog payload: the candidate lists and the combined track rows.
 */
data class CombineListsDialogData(
    val triggeringListId: String,
    val candidates: List<CombineListCandidate>,
    val tracks: List<CombineListTrack>,
    val isReviewTableLoading: Boolean = false
)
