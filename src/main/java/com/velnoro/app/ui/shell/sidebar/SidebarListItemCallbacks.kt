package com.velnoro.app.ui.shell.sidebar

/** Interactive callbacks for a single selectable sidebar row. */
data class SidebarListItemCallbacks(
    val onClick: (() -> Unit)? = null,
    val onEditCommit: ((String) -> Unit)? = null,
    val onEditCancel: (() -> Unit)? = null,
)
