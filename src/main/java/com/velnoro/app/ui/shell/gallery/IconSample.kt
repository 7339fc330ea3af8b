/*
 * Pairs a text label with a Compose ImageVector icon.
 */
package com.velnoro.app.ui.shell.gallery

import androidx.compose.ui.graphics.vector.ImageVector

data class IconSample(
    val label: String,
    val icon: ImageVector,
)
