/*
 * Shows a SoundCloud track by loading a locally served wrapper page in an embedded web view,
 * passing the track URL and option flags as query parameters. The composable reports playback
 * upward, waits until the wrapper page server leaves its starting state, then builds the player
 * URL inside EmbeddedPlaybackWebView's content lambda. That lambda supplies the bridge and
 * navigator that PlatformWebView uses.
 */
package com.velnoro.player.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.velnoro.p3.ui.designsystem.DesignTokens
import io.github.kdroidfilter.webview.web.rememberWebViewState
import io.ktor.http.encodeURLParameter

/**
 * SoundCloud playback view. Loads the bundled `files/soundcloudplayer.html`
 * wrapper page with the track URL and shows it in an embedded web view.
 */
@Composable
@Deprecated("Legacy UI — replaced by ui/designsystem. See FEAT-045.")
fun SoundcloudPlayerView(
    trackUrl: String,
    modifier: Modifier = Modifier,
    compact: Boolean = true,
    actionIndex: Int = 0,
    onActionIndexChange: (Int) -> Unit = {},
    externalPlayAction: () -> Unit = {},
) {
    val onPlayingChange = LocalPlayerOnPlayingChange.current
    // Reports playing as true whenever the track or the callback changes; nothing here ever
    // reports false.
    LaunchedEffect(trackUrl, onPlayingChange) { onPlayingChange(true) }
    val embedAllowed = unifiedPlayerActive()
    val bootSource = rememberWrapperPageServer("files/soundcloudplayer.html")
    // Nothing to show until the wrapper page is available.
    if (bootSource == EmbeddedBrowserLoadState.StartingState) return
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        EmbeddedPlaybackWebView(Triple(trackUrl, bootSource, embedAllowed)) { bridge, navigator ->
            val forceAutoplay = shouldForceAutoplay()
            if (forceAutoplay) {
                LaunchedEffect(trackUrl, bootSource) { runSuspend(navigator) }
            }
            val autoplayFlag = if (forceAutoplay) "&forceAutoplay=1" else ""
            // For track "a b" with the unified player active, the wrapper URL becomes
            // "<page>?trackUrl=a%20b&compact=1". The fallback URL instead receives the inverted
            // flag.
            val compactFlag = if (embedAllowed) "&compact=1" else ""
            // Prefer the served wrapper page; otherwise fall back to a plain embed URL.
            val playerUrl = (bootSource as? EmbeddedBrowserLoadState.ReadyState)?.let {
                "${it.url}?trackUrl=${trackUrl.encodeURLParameter()}$autoplayFlag$compactFlag"
            } ?: MusicUrlBuilder.soundCloudPlayerUrl(trackUrl, !embedAllowed)
            // The compact argument drives enabled, while the action index and its callback pass
            // straight through.
            PlatformWebView(
                state = rememberWebViewState(playerUrl),
                navigator = navigator,
                bridge = bridge,
                enabled = compact,
                index = actionIndex,
                onIndex = onActionIndexChange,
            )
        }
    }
}
