/*
 * Wraps LazyPagingItems.peek as an index-to-track function; peek reads a loaded item without
 * asking paging to load it.
 */
package com.velnoro.app.ui.shell.library

import androidx.paging.compose.LazyPagingItems

internal class PeekFunction(
    private val receiver: LazyPagingItems<LibraryPagingTrack>,
) : (Int) -> LibraryPagingTrack? {
    override fun invoke(index: Int) =
        receiver.peek(index)
}
