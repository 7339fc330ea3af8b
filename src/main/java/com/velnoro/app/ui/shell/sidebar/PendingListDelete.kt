package com.velnoro.app.ui.shell.sidebar

/**
 * A pending list-delete request, identified by [itemId].
 */
data class PendingListDelete(val itemId: String, val name: String, val listType: String)
