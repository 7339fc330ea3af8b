/*
 * Shows a Tidal track in an embedded WebView like the Spotify view but with no local device
 * picker, so only a passed-in session config adds the signed-in remote script and message channel.
 */
package com.velnoro.player.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import io.github.kdroidfilter.webview.web.rememberWebViewState

@Composable
/**
 * WebView player for a Tidal track.
 *
 * With a session config the signed-in remote script runs ahead of the
 * regular Tidal script.
 */
fun TidalWebPlayerView(trackId: String, autoplay: Boolean, height: Int, onHeightChanged: (Int) -> Unit, sessionConfig: BridgeSessionConfig? = null) {
    EmbeddedPlaybackWebView(
        resetKey = sessionConfig?.session ?: trackId,
        enabled = sessionConfig == null,
    ) { bridge, navigator ->
        val webViewState = rememberWebViewState(MusicUrlBuilder.tidalTrackUrl(trackId))
        webViewState.webSettings.customUserAgentString = getUserAgent()
        // Any config here comes from the caller, so the remote script always reports remote and
        // never keeps a device.
        val script = when { sessionConfig == null -> tidalScript(); else -> signedInRemoteScript(sessionConfig.session, MusicUrlBuilder.tidalTrackUrl(""), reportsRemote = true, keepDevice = null) + "\n" + tidalScript() }
        SignedInWebPlayerScript(webViewState, navigator, script)
        sessionConfig?.let { SignedInRemoteChannel(bridge, navigator, it) }
        ObserveSignedInPlayerSignedOut(bridge)
        // The height is passed as index and changes come back through onHeightChanged.
        PlatformWebView(
            state = webViewState,
            navigator = navigator,
            bridge = bridge,
            enabled = autoplay,
            index = height,
            onIndex = onHeightChanged,
            background = Color.Black,
        )
    }
}
