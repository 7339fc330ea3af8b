/*
 * Maps a list index to keyOf of that item; out-of-range indexes throw.
 */
package com.velnoro.player.ui.shell.compact

class ListItemKeyFunction(
    private val keyOf: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any = keyOf(items[index])
}
