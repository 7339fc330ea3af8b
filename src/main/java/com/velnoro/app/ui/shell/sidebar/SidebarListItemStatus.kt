package com.velnoro.app.ui.shell.sidebar

/** Whether a list row of the sidebar is at rest or syncing with its source. */
enum class SidebarListItemStatus {
    Idle,
    Syncing,
}
