package com.velnoro.app.ui.shell.syncresolve

/**
 * Function that ignores its argument and always returns null.
 */
internal class NullResultFunction : Function1<Any?, Nothing?> {
    /**
     * The argument is ignored for every input, including null.
     */
    fun returnNull(item: Any?): Nothing? = null

    override fun invoke(p1: Any?): Nothing? = returnNull(p1)
}
