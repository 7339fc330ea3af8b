/*
 * Closed set of mini player actions: toggling playback or opening.
 */
package com.velnoro.player.ui.shell.compact

sealed interface MiniPlayerAction {
    data object PlayPause : MiniPlayerAction
    data object Open : MiniPlayerAction
}
