package com.velnoro.player.ui.components

import io.github.kdroidfilter.webview.web.IWebView
import io.github.kdroidfilter.webview.web.WebViewNavigator

// Run [script] in the page behind this navigator, fire-and-forget. Falls back to the
// navigator's own evaluateJavaScript when no web view can be resolved for it.
fun WebViewNavigator.evaluateInNavigator(script: String) {
    // evaluateJavaScript is used only when viewFor returns null. No script result is returned
    // either way.
    val view = WryPageScripts.viewFor(this)
    if (view != null) view.evaluateScript(script) else evaluateJavaScript(script)
}

// Run [script] on the native web view behind this WebView.
fun IWebView.evaluateScript(script: String) {
    WryPageScripts.runScript(nativeWebView, script)
}
