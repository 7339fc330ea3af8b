package com.velnoro.app.ui.shell.compact.library

/** What the library's search on the phone shows: its lists and tracks, the lists alone or the tracks alone. */
enum class CompactLibrarySearchFilter(val label: String) {
    All("All"),
    Lists("Lists"),
    Tracks("Tracks"),
}
