package com.velnoro.app.ui.shell.library

/** Where a row draws the line that shows where dragged tracks would be dropped: none, over it or under it. */
enum class LibraryRowInsertionLine { None, Top, Bottom }
