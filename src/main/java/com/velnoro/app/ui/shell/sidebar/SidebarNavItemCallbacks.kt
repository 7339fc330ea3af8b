package com.velnoro.app.ui.shell.sidebar

/** Interactive callbacks for a single navigation row. */
data class SidebarNavItemCallbacks(
    val onToggle: (() -> Unit)? = null,
    val onClick: (() -> Unit)? = null,
    val onEditCommit: ((String) -> Unit)? = null,
    val onEditCancel: (() -> Unit)? = null,
)
