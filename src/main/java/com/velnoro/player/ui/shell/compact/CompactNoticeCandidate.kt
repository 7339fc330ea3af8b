package com.velnoro.player.ui.shell.compact

import androidx.compose.runtime.Immutable

/**
 * A notice to be considered for display, with an optional primary and secondary action.
 */
@Immutable
data class CompactNoticeCandidate(
    /** Identity of the underlying cause. */
    val causeId: String,
    val category: CompactNoticeCategory,
    val title: String,
    val message: String? = null,
    val actionText: String? = null,
    val onAction: (() -> Unit)? = null,
    val progress: Float? = null,
    val secondaryActionText: String? = null,
    val onSecondaryAction: (() -> Unit)? = null,
)
