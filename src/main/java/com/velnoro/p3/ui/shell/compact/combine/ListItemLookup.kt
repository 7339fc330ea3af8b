package com.velnoro.p3.ui.shell.compact.combine

class ListItemLookup(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // Reads the item at the index; no content type is given, so the result is always null.
    override fun invoke(index: Int): Any? {
        // Out-of-range index throws here rather than silently returning null.
        items[index]
        return null
    }
}
