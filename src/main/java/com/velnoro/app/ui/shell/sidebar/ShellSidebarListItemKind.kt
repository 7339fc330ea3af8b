package com.velnoro.app.ui.shell.sidebar

/** What a row of the sidebar's Lists mode shows. */
enum class ShellSidebarListItemKind {
    Playlist,
    Tag,
    Hidden,
    Other,
}
