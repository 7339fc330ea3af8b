/*
 * Stand-in for io.github.kdroidfilter:composewebview (not served): the page-to-app message bridge, with only the
 * members this program calls. No page is drawn here, so no message arrives; the bridge keeps the handlers it is given.
 */
package io.github.kdroidfilter.webview.jsbridge

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import io.github.kdroidfilter.webview.web.WebViewNavigator

/** A call from the page: [methodName] with its [params]. */
data class JsMessage(val callbackId: Int, val methodName: String, val params: String)

/** Answers the page's calls of [methodName]. */
interface IJsMessageHandler {
    fun methodName(): String

    fun handle(message: JsMessage, navigator: WebViewNavigator?, callback: (String) -> Unit)
}

/** The handlers for a page's calls, one per method name. */
class WebViewJsBridge {
    private val handlers = mutableMapOf<String, IJsMessageHandler>()

    fun register(handler: IJsMessageHandler) {
        handlers[handler.methodName()] = handler
    }
}

@Composable
fun rememberWebViewJsBridge(): WebViewJsBridge = remember { WebViewJsBridge() }
