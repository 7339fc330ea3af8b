/*
 * Single-instance function that ignores its argument and always returns null.
 */
package com.velnoro.player.ui.shell.compact

object NullResultFunction : Function1<Any?, Nothing?> {
    override fun invoke(
        p1: Any?,
    ): Nothing? = null
}
