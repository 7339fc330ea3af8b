/*
 * Turns an index-and-item transform into a function of index alone, fetching each item from items
 * by index.
 */
package com.velnoro.app.ui.shell.compact.library

class IndexedMapper(
    private val transform: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    fun mapIndexed(index: Int): Any? = transform(index, items[index])

    override fun invoke(p1: Int): Any? = mapIndexed(p1)
}
