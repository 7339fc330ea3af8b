package com.velnoro.p3.ui.designsystem.tokens

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * Readers get false when no provider sits above them in the tree. compositionLocalOf recomposes
 * only the readers when the provided value changes.
 */
val isDarkFlag: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }
