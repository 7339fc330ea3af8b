package com.velnoro.app

import com.velnoro.p3.data.preferences.ColumnSpec
import com.velnoro.app.ui.shell.library.LibraryColumnStore

/**
 * Adapts LibraryColumnStore.saveColumns to a function taking the column spec list.
 */
private class UpdateColumnsReference(
    private val ext: LibraryColumnStore,
) : (List<ColumnSpec>) -> Unit {
    override fun invoke(p1: List<ColumnSpec>) = ext.saveColumns(p1)
}
