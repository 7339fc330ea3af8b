/*
 * Composition locals for a padding Dp, defaulting to 0.dp, and its change callback, defaulting to
 * a no-op.
 */
package com.velnoro.p3.ui.locals

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

val LocalPadding = compositionLocalOf<Dp> { 0.dp }
val LocalOnPaddingChange = compositionLocalOf<(Dp) -> Unit> { {} }
