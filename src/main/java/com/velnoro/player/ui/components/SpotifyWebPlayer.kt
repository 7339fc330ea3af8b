/*
 * Shows a Spotify track in an embedded WebView and steers it with injected JavaScript. Without a
 * passed-in session config, one is built from the local device picker, which stays attached while
 * composed. Whichever config is active decides whether the signed-in remote script and message
 * channel are added on top of the regular embed script.
 */
package com.velnoro.player.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import io.github.kdroidfilter.webview.web.rememberWebViewState

@Composable
/**
 * WebView embed of the Spotify player for [trackId].
 */
fun SpotifyWebPlayerView(trackId: String, autoplay: Boolean, height: Int, onHeightChanged: (Int) -> Unit, sessionConfig: BridgeSessionConfig? = null) {
    val onPlayingChanged2 = LocalPlayerOnPlayingChange.current
    // Keyed on the track and the callback, so playing is reported as true again each time either
    // changes.
    LaunchedEffect(trackId, onPlayingChanged2) { onPlayingChanged2(true) }
    val multiDeviceHandoff = multiDeviceHandoffEnabled()
    // The local device picker is only used when no session config was passed in.
    val localPicker = when (sessionConfig) {
        null -> LocalPickerState.current
        else -> null
    }
    val activeConfig = when (sessionConfig) {
        // Remembered per picker and track, so the chosen device is read from picker state only
        // when one of those keys changes, not on every recomposition.
        null -> when (localPicker) { null -> null; else -> remember(localPicker, trackId) { BridgeSessionConfig("desktop", localPicker.events, localPicker::onMessage, localPicker.state.value.chosenDevice) } }
        else -> sessionConfig
    }
    // Attaches the picker on entering composition; the returned BridgeEffectResult detaches it on
    // leaving.
    localPicker?.let { DisposableEffect(it) { it.attach(); BridgeEffectResult(it) } }
    EmbeddedPlaybackWebView(
        resetKey = sessionConfig?.session ?: trackId,
        enabled = sessionConfig == null,
    ) { bridge, navigator ->
        val webViewState = rememberWebViewState(MusicUrlBuilder.spotifyTrackUrl(trackId))
        webViewState.webSettings.customUserAgentString = getUserAgent()
        // With a session config the signed-in remote script runs ahead of the
        // regular embed script.
        val spotifyScript = spotifyScript(getHostLabel(), multiDeviceHandoff)
        // reportsRemote is true only for a passed-in config and false for one built from the
        // picker; keepDevice is forwarded only with multi-device handoff on, otherwise null.
        val script = when (activeConfig) { null -> spotifyScript; else -> signedInRemoteScript(activeConfig.session, MusicUrlBuilder.spotifyTrackUrl(""), sessionConfig != null, keepDevice = when { multiDeviceHandoff -> activeConfig.keepDevice; else -> null }) + "\n" + spotifyScript }
        SignedInWebPlayerScript(webViewState, navigator, script)
        // The channel is opened for either kind of config, including one built from the picker.
        activeConfig?.let { SignedInRemoteChannel(bridge, navigator, it) }
        ObserveSignedInPlayerSignedOut(bridge)
        // Stop embedded playback when the WebView leaves composition.
        DisposableEffect(webViewState) { onDispose { webViewState.webView?.let { webView -> webView.evaluateScript("window.stopEmbeddedPlayback && window.stopEmbeddedPlayback();") } } }
        PlatformWebView(
            state = webViewState,
            navigator = navigator,
            bridge = bridge,
            enabled = autoplay,
            index = height,
            onIndex = onHeightChanged,
        )
    }
}
