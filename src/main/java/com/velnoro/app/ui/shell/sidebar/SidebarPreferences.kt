package com.velnoro.app.ui.shell.sidebar

/**
 * The sidebar's layout that the phone shell's source pages follow: the sources shown expanded and, for the
 * compact folder tree, the folder keys in the order the user left them (null: the sources' own order).
 */
data class SidebarPreferences(
    val expandedSources: Set<String> = emptySet(),
    val compactFolderTree: List<String>? = null,
)
