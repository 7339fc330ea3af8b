/*
 * A function object that ignores its argument and always returns null.
 */
package com.velnoro.app.ui.shell.inbox

object NullMapper : (Any?) -> Nothing? {
    override fun invoke(any: Any?): Nothing? = null
}
