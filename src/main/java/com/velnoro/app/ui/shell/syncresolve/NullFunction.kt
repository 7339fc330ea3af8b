/*
 * Ignores its argument and always returns null, so it fits any (Any?) -> Any? parameter.
 */
package com.velnoro.app.ui.shell.syncresolve

private object NullFunction : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
