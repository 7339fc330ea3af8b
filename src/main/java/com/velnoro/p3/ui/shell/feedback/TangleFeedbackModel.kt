/*
 * Holds what one feedback notification shows as a plain value with no behavior: text, optional
 * icon, progress state, dismiss controls, intent and auto-dismiss timing.
 */
package com.velnoro.p3.ui.shell.feedback

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.vector.ImageVector
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.ui.designsystem.components.TangleNotificationProgressAppearance

@Immutable
public data class TangleFeedbackModel(
    val id: String,
    val title: String,
    val titleBadge: String?,
    val titleAccessibleName: String?,
    val description: String?,
    val icon: ImageVector?,
    val showProgress: Boolean,
    val progressAppearance: TangleNotificationProgressAppearance,
    val progressLoaded: Float,
    val showDismissButton: Boolean,
    val intent: FeedbackIntent,
    val autoDismiss: Boolean,
    val autoDismissDurationMillis: Long?,
)
