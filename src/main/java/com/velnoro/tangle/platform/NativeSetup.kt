package com.velnoro.tangle.platform

import com.velnoro.app.platform.webview.MacWebViewNewWindowHook

/**
 * Native set-up that needs a window: called each time a window is registered. The macOS web view
 * hook installs once its delegate class exists, so a later call retries an earlier miss.
 */
object NativeSetup {
    fun initialize() {
        MacWebViewNewWindowHook.install()
    }
}
