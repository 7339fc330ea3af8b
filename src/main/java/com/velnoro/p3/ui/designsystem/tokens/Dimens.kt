package com.velnoro.p3.ui.designsystem.tokens

import androidx.compose.ui.unit.dp

/**
 * All spacing values are in density-independent pixels. spacingNone is exactly zero.
 */
object Dimens {
    val spacingNone = 0.dp
    val spacingXs   = 2.dp
    val spacingSm   = 4.dp
    val spacingMd   = 6.dp
    val spacingLg   = 12.dp
    val spacingMax  = 9999.dp
}
