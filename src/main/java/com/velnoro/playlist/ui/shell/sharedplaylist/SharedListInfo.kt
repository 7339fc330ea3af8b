package com.velnoro.playlist.ui.shell.sharedplaylist

/** The title, body and hint of a shared-list info message. */
data class SharedListInfo(val title: String, val summary: String, val details: String)
