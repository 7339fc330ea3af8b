/*
 * resolvePlayPauseAction picks a shortcut action from the playback snapshot and whether the
 * selected track is playable. handlePlayPause then routes that action to the toggle or play
 * callback.
 */
package com.velnoro.app.ui.shell.library

import com.velnoro.p3.domain.core.Track
import com.velnoro.playback.ui.screens.tracks.table.LibraryPlaybackSnapshot

fun resolvePlayPauseAction(
  playbackSnapshot: LibraryPlaybackSnapshot,
  isSelectedTrackPlayable: Boolean,
): LibraryPlayPauseShortcutAction =
  if (playbackSnapshot.isPlaybackOpen) {
    if (playbackSnapshot.canToggleInPlace) {
      LibraryPlayPauseShortcutAction.ToggleCurrent
    } else {
      LibraryPlayPauseShortcutAction.None
    }
  } else if (isSelectedTrackPlayable) {
    LibraryPlayPauseShortcutAction.PlaySelected
  } else {
    LibraryPlayPauseShortcutAction.None
  }

fun handlePlayPause(
  playbackSnapshot: LibraryPlaybackSnapshot,
  selectedTrack: Track?,
  onTogglePlayPause: () -> Unit,
  onPlayTrack: (Track) -> Unit,
) {
  when (
    resolvePlayPauseAction(
      playbackSnapshot = playbackSnapshot,
      isSelectedTrackPlayable = selectedTrack?.isPlayable == true,
    )
  ) {
    LibraryPlayPauseShortcutAction.PlaySelected -> selectedTrack?.let { onPlayTrack(it) }
    LibraryPlayPauseShortcutAction.ToggleCurrent -> onTogglePlayPause()
    LibraryPlayPauseShortcutAction.None -> Unit
  }
}
