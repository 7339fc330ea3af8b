/*
 * Shares sheet layout values through composition locals and lets a composable report how far the
 * sheet's peek area reaches. The modifier writes the measured height into the provided OffsetState
 * and clears it when it leaves composition.
 */
package com.velnoro.mobile.ui.shell.host

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

val sheetPeekEndSpacing = 24.dp

/**
 * A static local makes a change of the provided instance recompose the whole subtree, not just the
 * readers.
 */
val LocalSheetOffset = staticCompositionLocalOf<OffsetState?> { null }

val LocalOnSheetDismiss = compositionLocalOf<(() -> Unit)?> { null }
val LocalSheetPeekHeight = compositionLocalOf { 0.dp }

/** Reports the measured height plus [spacing] to the current [OffsetState], clearing it on dispose. */
@Composable
fun Modifier.compactSheetPeekEnd(spacing: Dp = 0.dp): Modifier {
    // With no OffsetState provided, the modifier is returned unchanged and nothing is reported.
    val sheetOffset = LocalSheetOffset.current ?: return this
    val spacingPx = with(LocalDensity.current) { spacing.toPx() }
    DisposableEffect(sheetOffset) {
        // Resetting to null keeps lastNonNullOffset, so readers still see the last measured value.
        onDispose { sheetOffset.updateOffset(null) }
    }
    // Height is in pixels, so spacing is converted first; e.g. a 100px height with 24.dp at
    // density 2 reports 148.
    return onSizeChanged { sheetOffset.updateOffset(it.height + spacingPx) }
}
