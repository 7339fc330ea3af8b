package com.velnoro.p3.ui.shell.compact.search

/**
 * The row lookup still throws on an out-of-range index even though the result is ignored.
 */
private class ListItemKeyProvider(private val list: List<SearchResultRowUiModel>) : (Int) -> Any? {
    // Every row uses the default (null) content type.
    override fun invoke(index: Int): Any? {
        // The value is unused; the lookup only checks the index.
        list[index]
        return null
    }
}
