package com.velnoro.app.platform.webview

import com.sun.jna.Callback
import com.sun.jna.Pointer

/**
 * Native callback invoked when a web view asks to create a new (popup) web view.
 * All arguments are raw native object pointers.
 */
internal fun interface CreateWebViewImp : Callback {
    /**
     * The returned pointer becomes the new web view; returning null means no popup is created.
     */
    fun invoke(
        self: Pointer?,
        command: Pointer?,
        webView: Pointer?,
        configuration: Pointer?,
        navigationAction: Pointer?,
        windowFeatures: Pointer?,
    ): Pointer?
}
