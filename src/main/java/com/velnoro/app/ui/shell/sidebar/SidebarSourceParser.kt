/*
 * Maps a sidebar item key to a SidebarSource by trying the builder's source-id parse first, then
 * fixed string prefixes in order.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.ui.screens.tracks.sidebar.SidebarBuilder

fun parse(itemKey: String): SidebarSource {
    // A key that the builder resolves to an id wins over every prefix rule below.
    SidebarBuilder.parseSourceId(itemKey)?.let { return SidebarSource.MusicServer(it) }
    return parseFallback(itemKey)
}

private fun parseFallback(itemKey: String): SidebarSource =
    when {
        itemKey == "source:files" -> SidebarSource.FilesAll
        // A non-numeric suffix yields Unsupported rather than throwing.
        itemKey.startsWith("source-child:file-source:") -> {
            val fsId =
                itemKey.removePrefix("source-child:file-source:").toLongOrNull()
            if (fsId != null) {
                SidebarSource.FileLocation(fsId)
            } else {
                SidebarSource.Unsupported
            }
        }
        // Because "source:files" matched earlier, a key such as "source:abc" gives
        // PlatformSource("abc"). A blank name or "source:all" gives Unsupported.
        itemKey.startsWith("source:") && !itemKey.startsWith("source-child:") -> {
            val name = itemKey.removePrefix("source:")
            if (name.isBlank() || itemKey == "source:all") {
                SidebarSource.Unsupported
            } else {
                SidebarSource.PlatformSource(name)
            }
        }
        itemKey.startsWith("source-child:playlist:") ||
            itemKey.startsWith("source-child:tag:")
        -> SidebarSource.PlaylistOrTag
        SidebarScopeResolver.parseLinkedListKey(itemKey) != null -> SidebarSource.CombinedList
        else -> SidebarSource.Unsupported
    }
