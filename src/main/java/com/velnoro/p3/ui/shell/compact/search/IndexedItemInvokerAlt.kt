/*
 * Turns an index-only call into a call with that index and its library row.
 */
package com.velnoro.p3.ui.shell.compact.search

private class IndexedItemInvokerAlt(
    private val function: (Int, SearchLibraryRowUiModel) -> Any,
    private val list: List<SearchLibraryRowUiModel>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = function(index, list[index])
}
