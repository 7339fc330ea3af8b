/*
 * Immutable value for one navigation item: id, label, two icons, test tags and three display
 * flags.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Flags default to false and the extra tags to null.
 */
data class TangleBottomNavigationItem(
    val id: String,
    val label: String,
    val icon: ImageVector,
    val selectedIcon: ImageVector,
    val testTag: String,
    val playingIndicator: Boolean = false,
    val attractAttention: Boolean = false,
    val attractTestTag: String? = null,
    val showDot: Boolean = false,
    val dotTestTag: String? = null,
)
