package com.velnoro.app.ui.shell.sidebar

// Ignores its argument and always returns null.
object NullFunction : (Any?) -> Nothing? {
    /**
     * Nothing? means null is the only value it can return.
     */
    override fun invoke(value: Any?): Nothing? = null
}
