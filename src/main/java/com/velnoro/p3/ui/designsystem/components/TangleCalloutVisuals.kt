/*
 * Value holding the border colour, icon and icon tint that toVisuals picks for each appearance.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class TangleCalloutVisuals(
    val border: Color,
    val icon: ImageVector,
    val iconTint: Color,
)
