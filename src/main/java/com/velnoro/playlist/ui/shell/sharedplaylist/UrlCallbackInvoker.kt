package com.velnoro.playlist.ui.shell.sharedplaylist

/**
 * Adapts a single-argument URL [callback] to a (url, collaborative) callback;
 * the collaborative flag is ignored.
 */
internal class UrlCallbackInvoker(
    private val callback: suspend (String) -> Unit,
) {
    /** Calls [callback] with [url]. */
    suspend fun invokeCallback(url: String, @Suppress("UNUSED_PARAMETER") collaborative: Boolean) {
        // The collaborative flag is dropped, so callers cannot tell which URL kind arrived.
        callback(url)
    }
}
