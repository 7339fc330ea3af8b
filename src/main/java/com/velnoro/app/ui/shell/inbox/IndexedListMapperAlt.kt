/*
 * Looks up the item at a numeric index and returns the mapper's result for it.
 */
package com.velnoro.app.ui.shell.inbox

class IndexedListMapperAlt(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        return mapper(items[(value as Number).toInt()])
    }
}
