package com.velnoro.app.ui.shell.syncresolve

private class IndexedItemMapper(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws when index is outside items; mapper sees the element, never the index.
     */
    override fun invoke(index: Int): Any? = mapper(items[index])
}
