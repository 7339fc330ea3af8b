package com.velnoro.p3.ui.shell.compact.search

/**
 * Always returns null, so every row shares one content type.
 */
private class ListItemTypeProvider(private val list: List<SearchResultRowUiModel>) : (Int) -> Any? {
    // Every row uses the default (null) content type.
    override fun invoke(index: Int): Any? {
        list[index]
        return null
    }
}
