/*
 * Holds the background, text and icon colors for one sidebar row.
 */
package com.velnoro.app.ui.shell.sidebar

import androidx.compose.ui.graphics.Color

public data class SidebarNavItemColors(
    public val background: Color,
    public val text: Color,
    public val icon: Color,
)
