/*
 * Draws one search result row inside a lazy list item, wrapped in a box that animates placement
 * changes and fades the whole row to 45% opacity when dimmed is set.
 */
package com.velnoro.p3.ui.shell.compact.search

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha

private class ResultItemRenderer(
    private val list: List<SearchResultRowUiModel>,
    private val dimmed: Boolean,
    private val callbacks: SearchCallbacks,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        Box(
            modifier = Modifier
                .animateItem()
                .alpha(if (dimmed) 0.45f else 1f),
            contentAlignment = Alignment.TopStart,
        ) {
            // The index > 0 flag is false only for the first row.
            CompactSearchResultRow(list[index], index > 0, callbacks)
        }
    }
}
