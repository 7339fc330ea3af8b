package com.velnoro.app.ui.shell.library

/** How the library shows its tracks: as the table or as the graph. */
enum class LibraryVisualization {
    Table,
    Graph,
}
