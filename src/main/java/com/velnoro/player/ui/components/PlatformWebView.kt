package com.velnoro.player.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.velnoro.app.platform.webview.WryTangleWebView
import com.velnoro.p3.ui.app.PlayerOverlayHost.LocalCompactHost
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import io.github.kdroidfilter.webview.jsbridge.WebViewJsBridge
import io.github.kdroidfilter.webview.web.WebViewNavigator
import io.github.kdroidfilter.webview.web.WebViewState

/**
 * A null modifier and a null onSourceFilterIndexChanged are passed straight through to
 * WryTangleWebView.Content. The default callback does nothing.
 */
@Composable
fun PlatformWebView(
    state: WebViewState,
    navigator: WebViewNavigator,
    bridge: WebViewJsBridge,
    modifier: Modifier? = Modifier,
    tangleLabEnabled: Boolean = true,
    sourceFilterIndex: Int = 0,
    onSourceFilterIndexChanged: ((Int) -> Unit)? = remember { { _: Int -> } },
    loadingColor: Long =
        DesignColors.ContrastTheme.ContrastPrimary.instance.tone1,
) {
    // Seed the playback cookies before handing the state to the webview.
    SeedPlaybackCookies(state = state, navigator = navigator)
    // Runs after SeedPlaybackCookies in the same composition, so the cookies are set before this
    // webview receives the state. It also takes the compact host from the current
    // LocalCompactHost.
    WryTangleWebView.Content(
        state = state,
        navigator = navigator,
        webViewJsBridge = bridge,
        modifier = modifier,
        tangleLabEnabled = tangleLabEnabled,
        sourceFilterIndex = sourceFilterIndex,
        onSourceFilterIndexChanged = onSourceFilterIndexChanged,
        loadingColor = loadingColor,
        compactHost = LocalCompactHost.current,
    )
}
