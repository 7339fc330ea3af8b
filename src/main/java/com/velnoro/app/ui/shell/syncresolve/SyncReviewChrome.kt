/*
 * Holds the settings for the sync review surface's title, subtitle, primary button, loading and
 * status display. Only the title and subtitle must be given, and every other field has a default.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.ui.graphics.vector.ImageVector
import com.velnoro.music.ui.designsystem.icons.AppIcons

/** Configurable chrome of the sync review surface. */
data class SyncReviewChrome(
    val title: String,
    val subtitle: String?,
    val platformColumnLabel: String? = null,
    val primaryLabel: String? = null,
    val primaryEnabled: Boolean? = null,
    val primaryLoading: Boolean? = null,
    val primaryLeadingIcon: ImageVector? = AppIcons.arrowsMerge(),
    val showReviewSettings: Boolean = true,
    val showLoading: Boolean = false,
    val loadingLabel: String = lookingForChangesLabel(),
    val closeOnly: Boolean = false,
    val showToolbar: Boolean = false,
    val showApplyLocally: Boolean = false,
    val reviewPrimary: Boolean = true,
    val showStatus: Boolean = false,
    val idleStatusText: String? = null,
    val reviewInProgress: Boolean = false,
) {
    companion object {
        /**
         * Sets only the title and a subtitle that names the platform. Every other field keeps its
         * default, so the loading label is "Looking for changes…", the merge icon leads the
         * button, and review settings are shown.
         */
        fun forSource(platformName: String): SyncReviewChrome =
            SyncReviewChrome(
                title = reviewChangesTitle(),
                subtitle = reviewChangesFrom(platformName),
            )
    }
}
