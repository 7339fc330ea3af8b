/*
 * Undo confirmation for one tag and row: the dialog text, the review decisions and ignore entries
 * it concerns, and whether to offer don't-show-again.
 */
package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.p3.domain.sync.review.IgnoredSyncChange
import com.velnoro.p3.domain.sync.review.ReviewDecision

@ConsistentCopyVisibility
data class SyncReviewUndoConfirmation internal constructor(
    val tagIdAtSource: String,
    val rowKey: String,
    val keys: List<ReviewDecision>,
    val title: String,
    val body: String,
    val offerDontShowAgain: Boolean,
    val ignoreEntries: List<IgnoredSyncChange>,
)
