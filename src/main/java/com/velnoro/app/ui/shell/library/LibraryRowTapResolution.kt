package com.velnoro.app.ui.shell.library

/**
 * How a tap on a library row was read: whether the library's play on tap is enabled and whether the
 * tap clears the selection.
 */
data class LibraryRowTapResolution(
    val wasLibraryPlayEnabled: Boolean,
    val shouldClearSelection: Boolean,
)
