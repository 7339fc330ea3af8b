/*
 * Stand-in for io.github.kdroidfilter:composewebview (the web view for Compose Desktop), which no Maven registry serves.
 * It holds only the members this program calls and draws no page: WebView shows a box with a short label, no native
 * web view is created (WebViewState.webView stays null), scripts handed to the navigator go nowhere, and a state counts
 * as loaded once its WebView is shown, so the callers that wait for a load go on.
 */
package io.github.kdroidfilter.webview.web

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import io.github.kdroidfilter.webview.jsbridge.WebViewJsBridge
import io.github.kdroidfilter.webview.wry.WryWebViewPanel

/** Where a page is in its load. */
sealed class LoadingState {
    data object Initializing : LoadingState()
    data class Loading(val progress: Float) : LoadingState()
    data object Finished : LoadingState()
}

/** The native web view behind a WebView. */
interface IWebView {
    val nativeWebView: WryWebViewPanel
}

/** Desktop-only settings of a web view. */
class DesktopWebSettings {
    var initScript: String? = null
    var focused: Boolean = true
    var autoplayWithoutUserInteraction: Boolean = false
    var transparent: Boolean = false
    var dataDirectory: String? = null
}

/** Settings of a web view. */
class WebSettings {
    var backgroundColor: Color = Color.Transparent
    var customUserAgentString: String? = null
    val desktopWebSettings = DesktopWebSettings()
}

/** The page that a WebView shows ([url] or [htmlData]) and how far it has loaded. */
class WebViewState(val url: String?, val htmlData: String? = null) {
    var loadingState: LoadingState by mutableStateOf(LoadingState.Initializing)
        internal set
    var webView: IWebView? by mutableStateOf(null)
        internal set
    val webSettings = WebSettings()
}

/** Drives the page of a WebView; with no page here, scripts are dropped and [callback] is not called. */
class WebViewNavigator {
    fun evaluateJavaScript(script: String, callback: ((String) -> Unit)? = null) = Unit
}

@Composable
fun rememberWebViewState(url: String): WebViewState = remember(url) { WebViewState(url) }

@Composable
fun rememberWebViewStateWithHTMLData(data: String): WebViewState = remember(data) { WebViewState(null, data) }

@Composable
fun rememberWebViewNavigator(): WebViewNavigator = remember { WebViewNavigator() }

/** Shows a plain box naming the page instead of the page, and marks [state] loaded. */
@Composable
fun WebView(
    state: WebViewState,
    modifier: Modifier = Modifier,
    navigator: WebViewNavigator = rememberWebViewNavigator(),
    jsBridge: WebViewJsBridge? = null,
) {
    LaunchedEffect(state) { state.loadingState = LoadingState.Finished }
    Box(modifier.background(Color(0xFF2B2F36)).padding(8.dp), contentAlignment = Alignment.Center) {
        BasicText(
            "Web page not shown: ${state.url ?: "inline page"}",
            style = TextStyle(color = Color(0xFFE8EAED)),
        )
    }
}
