/*
 * Turns an index-only call into a call with that index and its row from list.
 */
package com.velnoro.p3.ui.shell.compact.search

private class IndexedItemInvoker(
    private val function: (Int, SearchResultRowUiModel) -> Any,
    private val list: List<SearchResultRowUiModel>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = function(index, list[index])
}
