package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.domain.core.LibraryFolder
import kotlinx.coroutines.flow.Flow

/**
 * Allocates the empty slot array used when combining the folder flows, one slot per flow.
 */
internal class FolderSourceProvider(private val flows: Array<Flow<List<LibraryFolder>>>) :
    () -> Array<List<LibraryFolder>?> {
    override fun invoke(): Array<List<LibraryFolder>?> {
        // All slots start null, so a combined result can tell which flows have not emitted yet.
        return arrayOfNulls(flows.size)
    }
}
