/*
 * Takes a numeric index, fetches that item from the list and returns what the mapper gives for it.
 */
package com.velnoro.app.ui.shell.inbox

class SelectableIndexedListMapperAlt(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        return mapper(items[(value as Number).toInt()])
    }
}
