package com.velnoro.playlist.ui.shell.sharedplaylist

/** A shared playlist menu entry: its label and whether it is shared. */
data class SharedPlaylistMenuEntry(val label: String, val isShared: Boolean)

/** The menu entry under the name the view model builds it by. */
typealias MenuEntry = SharedPlaylistMenuEntry
