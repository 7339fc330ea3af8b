/*
 * Draws the library row at an index, with a flag that is true for every row after the first, plus
 * the shared callbacks.
 */
package com.velnoro.p3.ui.shell.compact.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class RowItemRenderer(
    private val list: List<SearchLibraryRowUiModel>,
    private val callbacks: SearchCallbacks,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        CompactSearchLibraryRow(list[index], index > 0, callbacks)
    }
}
