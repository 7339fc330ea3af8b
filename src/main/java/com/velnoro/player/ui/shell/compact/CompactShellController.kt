/*
 * Exposes mini-player, progress and sheet state as StateFlows, plus a composable content slot that
 * takes a Modifier and a single onAction entry point for PlaybackAction.
 */
package com.velnoro.player.ui.shell.compact

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.ui.Modifier
import kotlinx.coroutines.flow.StateFlow

@Stable
interface CompactShellController {
  val uiState: StateFlow<MiniPlayerUiModel?>

  val progress: StateFlow<Float>

  val sheetState: StateFlow<CompactPlaybackState?>

  val content: @Composable (Modifier) -> Unit

  fun onAction(action: PlaybackAction)
}
