package com.velnoro.player.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.velnoro.app.platform.webview.WryTangleWebView
import androidx.compose.ui.graphics.Color
import com.velnoro.p3.ui.app.LocalCompactHost
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import io.github.kdroidfilter.webview.jsbridge.WebViewJsBridge
import io.github.kdroidfilter.webview.web.WebViewNavigator
import io.github.kdroidfilter.webview.web.WebViewState

/**
 * A null modifier and a null onIndex stand for none when they reach WryTangleWebView. The default
 * callback does nothing.
 */
@Composable
fun PlatformWebView(
    state: WebViewState,
    navigator: WebViewNavigator,
    bridge: WebViewJsBridge,
    modifier: Modifier? = Modifier,
    enabled: Boolean = true,
    index: Int = 0,
    onIndex: ((Int) -> Unit)? = remember { { _: Int -> } },
    background: Color =
        DesignColors.ContrastTheme.ContrastPrimary.instance.tone1,
) {
    // The web view takes the compact host from the current LocalCompactHost.
    WryTangleWebView(
        state,
        navigator,
        bridge,
        modifier ?: Modifier,
        enabled,
        index,
        onIndex ?: {},
        background,
        LocalCompactHost.current,
    )
}
