package com.velnoro.app.ui.shell.sidebar

/**
 * Every source the sidebar can model. PlaylistOrTag is ambiguous from the itemKey alone
 * (it could be either).
 */
sealed interface SidebarSource {
    /**
     * Keys the sidebar builder resolves to a source id.
     */
    data class MusicServer(
        val sourceId: Long,
    ) : SidebarSource

    data object FilesAll : SidebarSource

    data class FileLocation(
        val fileSourceId: Long,
    ) : SidebarSource

    data class PlatformSource(
        val sourceName: String,
    ) : SidebarSource

    data object CombinedList : SidebarSource

    /**
     * The key alone cannot tell a playlist from a tag, so both map here.
     */
    data object PlaylistOrTag : SidebarSource

    /**
     * Used for any key that matches no pattern, or has a bad id or name.
     */
    data object Unsupported : SidebarSource
}
