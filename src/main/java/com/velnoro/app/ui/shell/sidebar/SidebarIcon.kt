/*
 * Describes a sidebar row's icon as either a vector image or a source icon, each with an optional
 * separate look when selected.
 */
package com.velnoro.app.ui.shell.sidebar

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.velnoro.music.ui.designsystem.icons.SourceIcon

sealed interface SidebarIcon {
    /**
     * The selected icon defaults to the default icon; both tints may be null.
     */
    data class Vector(
        val defaultIcon: ImageVector,
        val selectedIcon: ImageVector = defaultIcon,
        val defaultTint: Color? = null,
        val selectedTint: Color? = null,
    ) : SidebarIcon

    /**
     * Unlike Vector, only a selected tint can be set here.
     */
    data class Source(
        val defaultSource: SourceIcon,
        val selectedSource: SourceIcon = defaultSource,
        val selectedTint: Color? = null,
    ) : SidebarIcon
}
