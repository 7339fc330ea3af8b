package com.velnoro.app.platform.webview

import com.velnoro.p3.logging.AppLogger
import io.github.kdroidfilter.webview.wry.WryWebViewPanel

/**
 * Process-wide check for whether the embedded web view's native stack can be loaded. On Linux, initializing [WryWebViewPanel]
 * loads its native library; a [LinkageError] there disables web views. On other platforms web views are always treated as
 * available.
 */
internal object WebViewAvailability {
    /** The one availability check, as its callers reach it. */
    val instance: WebViewAvailability get() = this

    /** Null when web views can be used; otherwise the reason they cannot. */
    val unavailableReason: String? by lazy { computeUnavailableReason() }

    /**
     * Reading this triggers the lazy check once per process, which may load native code on first
     * call.
     */
    fun isAvailable(): Boolean = unavailableReason == null

    private fun computeUnavailableReason(): String? {
        // A missing os.name becomes empty and is treated as not Linux, so web views count as
        // available.
        val reason =
            runGuardedOnLinux(System.getProperty("os.name").orEmpty()) {
                // Initializing the class loads Wry's native library; a LinkageError is caught by runGuardedOnLinux.
                Class.forName(
                    /* name = */
                    WryWebViewPanel::class.java.name,
                    /* initialize = */
                    true,
                    /* loader = */
                    WryWebViewPanel::class.java.classLoader,
                )
            }
        // Logged once, because the lazy value is computed only a single time.
        if (reason != null) AppLogger.logger().error("WebViewAvailability") { "Web views disabled: $reason" }
        return reason
    }
}
