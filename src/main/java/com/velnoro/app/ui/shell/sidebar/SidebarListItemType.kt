package com.velnoro.app.ui.shell.sidebar

/** Whether a list row of the sidebar is a playlist or a tag. */
enum class SidebarListItemType {
    Playlist,
    Tag,
}
