/*
 * Maps a list index to itemOf of that item; out-of-range indexes throw.
 */
package com.velnoro.player.ui.shell.compact

class ListItemFunction(
    private val itemOf: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = itemOf(items[index])
}
