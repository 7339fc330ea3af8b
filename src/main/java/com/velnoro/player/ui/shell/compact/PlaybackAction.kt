/*
 * Closed set of two argument-free actions that callers pass to CompactShellController.onAction.
 */
package com.velnoro.player.ui.shell.compact

sealed interface PlaybackAction {
  data object TogglePlayback : PlaybackAction

  data object ToggleSheetTrack : PlaybackAction
}
