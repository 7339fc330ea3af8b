/*
 * Each call creates an all-null array with one slot per folder flow.
 */
package com.velnoro.planner.ui.screens.graph

import com.velnoro.p3.domain.core.LibraryFolder
import kotlinx.coroutines.flow.Flow

internal class FolderArrayFactory(private val flows: Array<Flow<List<LibraryFolder>>>) : () -> Array<List<LibraryFolder>?> {
    override fun invoke(): Array<List<LibraryFolder>?> {
        return kotlin.arrayOfNulls<List<LibraryFolder>?>(flows.size)
    }
}
