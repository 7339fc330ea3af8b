/*
 * Creates a null-filled array with one slot per source flow, which holds each source's latest
 * folder list for combining.
 */
package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.core.LibraryFolder
import kotlinx.coroutines.flow.Flow

internal class FoldersArrayFactory(
    private val sources: Array<Flow<List<LibraryFolder>>>,
) : () -> Array<List<LibraryFolder>?> {
    override fun invoke(): Array<List<LibraryFolder>?> = arrayOfNulls(sources.size)
}
