package com.velnoro.p3.ui.designsystem.components

import androidx.compose.runtime.Immutable

/**
 * Marked immutable so Compose can skip recomposing on equal instances; equality includes the
 * lambda reference.
 */
@Immutable
data class TangleNotificationAction(val label: String, val onClick: () -> Unit)

/** [TangleNotificationAction] under the name other callers use. */
typealias NotificationAction = TangleNotificationAction
