/*
 * Stand-in for io.github.kdroidfilter:composewebview (not served): the Swing panel of the native (Wry) web view.
 * No native library is loaded and no page is drawn; scripts are dropped.
 */
package io.github.kdroidfilter.webview.wry

import javax.swing.JPanel

class WryWebViewPanel : JPanel() {
    fun evaluateJavaScript(script: String, callback: (String) -> Unit) = Unit
}
