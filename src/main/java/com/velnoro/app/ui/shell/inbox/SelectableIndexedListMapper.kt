/*
 * Looks up the item at a numeric index and hands it to the mapper, returning that result.
 */
package com.velnoro.app.ui.shell.inbox

class SelectableIndexedListMapper(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        return mapper(items[(value as Number).toInt()])
    }
}
