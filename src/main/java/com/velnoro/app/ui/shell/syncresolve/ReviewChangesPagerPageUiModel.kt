package com.velnoro.app.ui.shell.syncresolve

/** One column's page: the playlist rows that column shows. */
internal data class ReviewChangesPagerPageUiModel(
    val column: ReviewChangesPagerColumn,
    /** "Tangle", the platform's label, or "After sync". */
    val label: String,
    val rows: List<ReviewChangesListRowUiModel>,
)
