/*
 * Maps each WebViewNavigator to its IWebView and runs JavaScript on Wry panels. register,
 * unregister and viewFor share that map; runScript queues scripts on one daemon thread and logs
 * failures.
 */
package com.velnoro.player.ui.components

import com.velnoro.p3.logging.AppLogger
import io.github.kdroidfilter.webview.web.IWebView
import io.github.kdroidfilter.webview.web.WebViewNavigator
import io.github.kdroidfilter.webview.wry.WryWebViewPanel
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.Executors

internal object WryPageScripts {
    /**
     * Weak keys let an otherwise unreferenced navigator drop out even without unregister.
     */
    private val navigatorViews: MutableMap<WebViewNavigator, IWebView> = Collections.synchronizedMap(WeakHashMap())

    // Single-thread executor so page scripts run serially, in submission order.
    private val scriptExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "wry-page-scripts").apply { isDaemon = true }
    }

    fun register(navigator: WebViewNavigator, view: IWebView) {
        navigatorViews[navigator] = view
    }

    fun unregister(navigator: WebViewNavigator, view: IWebView) {
        // Removes only while still mapped to this view, so an old view cannot drop a newer
        // registration.
        navigatorViews.remove(navigator, view)
    }

    fun viewFor(navigator: WebViewNavigator): IWebView? = navigatorViews[navigator]

    fun runScript(panel: WryWebViewPanel, script: String) {
        scriptExecutor.execute {
            // The empty callback discards the script's result.
            runCatching { panel.evaluateJavaScript(script) {} }
                .onFailure { ex ->
                    AppLogger.logger.warn("WryPageScripts") {
                        "Page script failed: ${ex.message}"
                    }
                }
        }
    }
}
