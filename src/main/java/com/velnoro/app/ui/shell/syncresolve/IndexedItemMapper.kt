package com.velnoro.app.ui.shell.syncresolve

/**
 * Maps a list index to [transform] applied to the item at that index of [items].
 */
internal class IndexedItemMapper<T>(
    private val transform: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {
    /**
     * An index outside items throws IndexOutOfBoundsException before transform runs.
     */
    fun itemAt(indexValue: Int): Any? = transform(items[indexValue])

    override fun invoke(p1: Int): Any? = itemAt(p1)
}
