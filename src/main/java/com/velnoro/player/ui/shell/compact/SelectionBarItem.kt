package com.velnoro.player.ui.shell.compact

/** The actions the compact selection bar offers, on the bar itself or in its More sheet. */
enum class SelectionBarItem { Playlist, Tag, Merge, Hide, More, CopyArtistAndTrack, Remove, Unhide }

/** Where the selection is made: the library, a list whose tracks can be removed, or hidden tracks. */
enum class SelectionBarContext { Library, List, Hidden }
