/*
 * Holds the text and scan options shown when nothing awaits review.
 */
package com.velnoro.app.ui.shell.syncresolve

data class CompactSyncNothingToReviewUiModel(
    val title: String,
    val subtitle: String,
    val scanKinds: Set<CompactSyncReviewKind>,
    val scanEnabled: Boolean,
)
