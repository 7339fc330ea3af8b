package com.velnoro.mobile.ui.shell.host

/**
 * Holds the app-wide back callback.
 */
object BackCallbackHolder {
    /** The back action to invoke, or null when there is no back action available. */
    var callback: (() -> Unit)? = null
        /**
         * Only code in this file can assign the callback, so other callers can read and invoke it
         * but never replace or clear it.
         */
        private set
}
