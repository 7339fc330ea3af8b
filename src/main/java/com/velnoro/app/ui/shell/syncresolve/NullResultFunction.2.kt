package com.velnoro.app.ui.shell.syncresolve

/** A function that ignores its argument and always returns null. */
object NullResultFunction : Function1<Any?, Nothing?> {
    /**
     * Returns null whatever the argument is, null included, and never throws.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
