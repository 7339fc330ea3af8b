package com.velnoro.app.ui.shell.compact.library

/** What a compact library row (or a list page's header) leads with: the art of a source, its tracks, a list, a folder, a filter or the hidden tracks. */
enum class CompactLibraryLeading {
    Source,
    AllTracksInSource,
    Playlist,
    Tag,
    Folder,
    Filter,
    Hidden,
}
