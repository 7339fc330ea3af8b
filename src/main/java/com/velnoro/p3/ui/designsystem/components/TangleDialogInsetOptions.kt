/*
 * Optional dialog content padding, null by default, plus two scroll-related flags defaulting to
 * true and false.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.layout.PaddingValues

data class TangleDialogInsetOptions(
    val contentPadding: PaddingValues? = null,
    val promoteOverflowToScroll: Boolean = true,
    val contentOwnsScroll: Boolean = false,
)
