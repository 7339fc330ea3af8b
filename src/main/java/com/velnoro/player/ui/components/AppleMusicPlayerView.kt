/*
 * Shows the Apple Music embed page for one track in a full-size web view. The page URL is built
 * from the track id. The capture flag, the container tag and the tag callback are handed straight
 * to PlatformWebView under its own parameter names.
 */
package com.velnoro.player.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import io.github.kdroidfilter.webview.jsbridge.rememberWebViewJsBridge
import io.github.kdroidfilter.webview.web.rememberWebViewNavigator
import io.github.kdroidfilter.webview.web.rememberWebViewState

@Deprecated("Legacy UI — replaced by ui/designsystem. See FEAT-045.")
@Composable
fun AppleMusicPlayerView(
    trackId: String,
    modifier: Modifier = Modifier,
    captureEnabled: Boolean = true,
    captureContainerTag: Int = 0,
    onCaptureContainerTagChange: (Int) -> Unit = {},
    onDismiss: () -> Unit = {},
) {
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Recreate the web view whenever the track changes.
        key(trackId) {
            PlatformWebView(
                state = rememberWebViewState(url = MusicUrlBuilder.appleMusicUrl(trackId = trackId)),
                navigator = rememberWebViewNavigator(),
                bridge = rememberWebViewJsBridge(),
                enabled = captureEnabled,
                index = captureContainerTag,
                onIndex = onCaptureContainerTagChange,
                background = Color.White,
            )
        }
    }
}
