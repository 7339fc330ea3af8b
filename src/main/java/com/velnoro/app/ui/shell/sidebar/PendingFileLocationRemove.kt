package com.velnoro.app.ui.shell.sidebar

/**
 * A pending "remove file location" request, identified by [itemId].
 */
data class PendingFileLocationRemove(
    val itemId: String,
    val name: String,
    val mediumLabel: String,
)
