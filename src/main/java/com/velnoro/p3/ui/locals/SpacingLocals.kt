/*
 * Composition locals for a spacing Dp, defaulting to 0.dp, and its change callback, defaulting to
 * a no-op.
 */
package com.velnoro.p3.ui.locals

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

val LocalSpacing = compositionLocalOf<Dp> { 0.dp }
val LocalOnSpacingChange = compositionLocalOf<(Dp) -> Unit> { {} }
