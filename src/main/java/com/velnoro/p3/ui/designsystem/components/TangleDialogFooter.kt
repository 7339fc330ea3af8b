package com.velnoro.p3.ui.designsystem.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declares the footer CTAs for a Tangle dialog card.
 */
data class TangleDialogFooter(
    val primaryLabel: String,
    val onPrimary: () -> Unit,
    // Optional
    val primaryEnabled: Boolean = true,
    val primaryDestructive: Boolean = false,
    val primaryLoading: Boolean = false,
    val primaryShowsSpinner: Boolean = false,
    val primaryLeadingIcon: androidx.compose.ui.graphics.vector.ImageVector? = null,
    val dismissLabel: String? = null,
    val onDismiss: (() -> Unit)? = null,
    val backLabel: String? = null,
    val onBack: (() -> Unit)? = null,
    val backModifier: Modifier = Modifier,
    val primaryModifier: Modifier = Modifier,
    val dismissModifier: Modifier = Modifier,
)
