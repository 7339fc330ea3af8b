package com.velnoro.p3.ui.designsystem.components

import androidx.compose.ui.text.AnnotatedString

/**
 * Declares the header contents for a Tangle dialog card.
 */
data class TangleDialogHeader(
    val title: String,
    val subtitle: String? = null,
    val showDismissControl: Boolean = false,
    val annotatedSubtitle: AnnotatedString? = null,
)
