package com.velnoro.player.ui.shell.compact

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier

/** The shell's mini player, drawn with the caller's modifier; null while nothing plays. */
val LocalMiniBarContent: ProvidableCompositionLocal<(@Composable (Modifier) -> Unit)?> =
    staticCompositionLocalOf { null }

/** The shell's mini player inside a compact sheet, so playback stays in reach while it is open. */
@Composable
fun compactSheetMiniPlayer(modifier: Modifier = Modifier) {
    LocalMiniBarContent.current?.invoke(modifier)
}
