package com.velnoro.mobile.ui.shell.host

/**
 * Holds the app-wide back callback.
 */
object BackCallbackHolder {
    /** The back action to invoke, or null when there is no back action available. */
    var callback: (() -> Unit)? = null
        /** The phone shell's back handler sets it while the shell has somewhere to go back to. */
        internal set

    fun currentCallback(): (() -> Unit)? = callback
}
