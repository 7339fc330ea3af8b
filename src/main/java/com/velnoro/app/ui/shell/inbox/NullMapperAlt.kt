/*
 * Ignores whatever it is given and returns null every time.
 */
package com.velnoro.app.ui.shell.inbox

object NullMapperAlt : (Any?) -> Nothing? {
    override fun invoke(any: Any?): Nothing? = null
}
