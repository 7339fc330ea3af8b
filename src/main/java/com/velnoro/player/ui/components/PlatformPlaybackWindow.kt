/*
 * Opens the playback page in a separate desktop window that shows PlatformWebView at the given
 * url. Closing the window reports back to the caller through onClose. The lab flag and the source
 * filter index are passed straight through, and the caller keeps the index state.
 */
package com.velnoro.player.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.Window
import io.github.kdroidfilter.webview.jsbridge.rememberWebViewJsBridge
import io.github.kdroidfilter.webview.web.rememberWebViewNavigator
import io.github.kdroidfilter.webview.web.rememberWebViewState

/**
 * The playback page in its own window, hosting the shared web player.
 */
@Composable
fun PlatformPlaybackWindow(
    url: String,
    title: String,
    onClose: () -> Unit,
    tangleLabEnabled: Boolean,
    sourceFilterIndex: Int,
    onSourceFilterIndexChanged: (Int) -> Unit,
) {
    // The close request is only forwarded to onClose, so the caller must remove this composable
    // for the window to actually close.
    Window(
        onCloseRequest = onClose,
        title = title,
    ) {
        // The web view state, navigator and bridge are all remembered inside the window's content.
        PlatformWebView(
            state = rememberWebViewState(url),
            navigator = rememberWebViewNavigator(),
            bridge = rememberWebViewJsBridge(),
            enabled = tangleLabEnabled,
            index = sourceFilterIndex,
            onIndex = onSourceFilterIndexChanged,
        )
    }
}
