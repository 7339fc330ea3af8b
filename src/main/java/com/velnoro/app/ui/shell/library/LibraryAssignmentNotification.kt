/*
 * Holds one notification: its id, title, optional description, feedback intent and an optional
 * labelled action callback.
 */
package com.velnoro.app.ui.shell.library

import com.velnoro.p3.domain.feedback.FeedbackIntent

data class LibraryAssignmentNotification(
    val id: Long,
    val title: String,
    val description: String?,
    val intent: FeedbackIntent,
    val actionLabel: String?,
    val onAction: (() -> Unit)?,
)
