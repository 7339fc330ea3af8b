/*
 * Turns an index into the transform's result for that index and its list item.
 */
package com.velnoro.p3.ui.shell.compact.combine

class IndexedMapper<T, R>(
    private val transform: (Int, T) -> R,
    private val items: List<T>,
) : (Int) -> R {
    override fun invoke(index: Int): R = transform(index, items[index])
}
