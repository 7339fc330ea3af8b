package com.velnoro.playlist.ui.shell.sharedplaylist

/** The title, body and hint of a shared-list info message. */
data class SharedListInfo(val title: String, val body: String, val hint: String)
