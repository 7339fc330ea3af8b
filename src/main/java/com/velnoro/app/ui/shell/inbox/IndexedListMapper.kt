package com.velnoro.app.ui.shell.inbox

// Applies the mapper to the item at the given index.
class IndexedListMapper(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    /**
     * The value must be a Number holding an index into items; anything else throws
     * ClassCastException, and out-of-range throws IndexOutOfBoundsException.
     */
    override fun invoke(value: Any?): Any? {
        return mapper(items[(value as Number).toInt()])
    }
}
