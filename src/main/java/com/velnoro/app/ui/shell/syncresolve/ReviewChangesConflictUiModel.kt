package com.velnoro.app.ui.shell.syncresolve

/**
 * Resolution flags of a single review-changes conflict.
 */
data class ReviewChangesConflictUiModel(
    val resolved: Boolean,
    val keptHere: Boolean,
    val canKeepHere: Boolean,
)
