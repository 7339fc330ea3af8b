package com.velnoro.player.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * An action of a panel card. text is the label, icon is optional, onClick is the
 * handler, and enabled determines interactivity.
 */
data class PanelCardAction(
    val text: String,
    val icon: ImageVector? = null,
    val onClick: () -> Unit,
    val enabled: Boolean = true,
)
