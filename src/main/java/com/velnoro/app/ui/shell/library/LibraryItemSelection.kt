package com.velnoro.app.ui.shell.library

/** A pending library request: select an item, reveal a file, or nothing. */
sealed interface LibraryItemSelection {
    /**
     * Asks for the library item with this id to be selected.
     */
    data class SelectLibraryItem(val itemId: String) : LibraryItemSelection

    data class RevealFile(val path: String) : LibraryItemSelection

    /** No request pending. */
    data object None : LibraryItemSelection
}
