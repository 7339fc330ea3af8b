/*
 * Holds the three colors of a compact confidence group: dot, badge background and badge text.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.ui.graphics.Color

data class ResolveDuplicatesCompactGroupColors(
    val dot: Color,
    val badgeBackground: Color,
    val badgeText: Color,
)
