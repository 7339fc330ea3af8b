package com.velnoro.playlist.ui.shell.sharedplaylist

/** A shared playlist menu entry: its label and whether it is shared. */
data class SharedPlaylistMenuEntry(val label: String, val isShared: Boolean)
