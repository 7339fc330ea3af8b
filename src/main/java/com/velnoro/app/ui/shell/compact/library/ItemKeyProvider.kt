package com.velnoro.app.ui.shell.compact.library

class ItemKeyProvider(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // The item is looked up, but every index maps to null.
    fun keyAt(index: Int): Any? {
        // The lookup still throws for an out-of-range index, even though the result is discarded.
        items[index]
        return null
    }

    override fun invoke(p1: Int): Any? = keyAt(p1)
}
