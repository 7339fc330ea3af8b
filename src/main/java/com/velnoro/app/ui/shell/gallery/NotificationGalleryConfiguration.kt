/*
 * Bundles the toggles for one notification preview (progress, description, icon, dismissal, action
 * count, progress style and title length), each with a default.
 */
package com.velnoro.app.ui.shell.gallery

import com.velnoro.p3.ui.designsystem.components.TangleNotificationProgressAppearance

private data class NotificationGalleryConfiguration(
    val progress: Boolean = false,
    val showDescription: Boolean = true,
    val showIcon: Boolean = true,
    val dismissable: Boolean = true,
    val actions: Int = 1,
    val progressAppearance: TangleNotificationProgressAppearance = TangleNotificationProgressAppearance.Determinate,
    val titleLength: NotificationGalleryTitleLength = NotificationGalleryTitleLength.Short
)
