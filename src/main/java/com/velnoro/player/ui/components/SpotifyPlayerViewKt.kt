/*
 * Shows a Spotify track through either a signed-in web player or an embedded page, and records in
 * a shared DemoItem which track the web player holds. SpotifyPlayerView claims or releases that
 * slot first. It then either hands off to SpotifyWebPlayerView or builds a page URL from a local
 * wrapper server and renders it in a tinted web view.
 */
package com.velnoro.player.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import io.github.kdroidfilter.webview.web.LoadingState
import io.github.kdroidfilter.webview.web.rememberWebViewState
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import kotlinx.coroutines.flow.filter

/** The Spotify track the signed-in web player claims, while one does. */
class DemoItem {
  /**
   * Null when no view claims the web player; a view clears it on dispose only if it still holds
   * that view's own id.
   */
  var activeTrackId by mutableStateOf<String?>(null)
}

/**
 * With the default null, views skip the claim and release steps entirely.
 */
val LocalDemoItem = staticCompositionLocalOf<DemoItem?> { null }

@Deprecated("Legacy UI — replaced by ui/designsystem. See FEAT-045.")
@Composable
public fun SpotifyPlayerView(
  trackId: String,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  index: Int = 0,
  onIndexChanged: (Int) -> Unit = {},
  onFinished: () -> Unit = {},
) {
  // A null answer renders nothing in this composition, not even the embed fallback.
  val useWebPlayer = rememberSignedInWebPlayer("spotify", trackId) ?: return
  val demoItem = LocalDemoItem.current
  DisposableEffect(demoItem, trackId, useWebPlayer) {
    demoItem?.activeTrackId = if (useWebPlayer) trackId else null
    onDispose {
      // The equality check keeps a newer claim: if another view has since set track B, disposing
      // this view for track A leaves B in place.
      if (demoItem?.activeTrackId == trackId) demoItem.activeTrackId = null
    }
  }

  if (useWebPlayer) {
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
      SpotifyWebPlayerView(trackId, enabled, index, onIndexChanged)
    }
    return
  }

  val onPlayingChange = LocalPlayerOnPlayingChange.current
  // Reports playing once per trackId or callback change, without waiting for the page to load.
  LaunchedEffect(trackId, onPlayingChange) { onPlayingChange(true) }
  val serverState = rememberWrapperPageServer("files/spotifyplayer.html")
  // Nothing is drawn while the wrapper server is still starting.
  if (serverState == EmbeddedBrowserLoadState.StartingState) return
  val playerUrl =
    when (serverState) {
      is EmbeddedBrowserLoadState.ReadyState -> "${serverState.url}?trackId=$trackId"
      // Without the local wrapper, the track's public embed URL is loaded directly.
      EmbeddedBrowserLoadState.UnavailableState -> MusicUrlBuilder.spotifyEmbedUrl(trackId)
    }
  Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    val contrastColor = spotifyEmbedColor(trackId)
    EmbeddedPlaybackWebView(playerUrl) { jsBridge, navigator ->
      val state = rememberWebViewState(playerUrl)
      if (contrastColor != null) {
        // Re-apply the contrast colour each time a page finishes loading.
        LaunchedEffect(contrastColor, state, navigator) {
          snapshotFlow { state.loadingState }
            .filter { it is LoadingState.Finished }
            .collect {
              navigator.evaluateInNavigator(buildBackgroundScript(contrastColor))
            }
        }
      }
      // When spotifyEmbedColor gives null, no script runs and the background falls back to the
      // design token's first tone.
      PlatformWebView(
        state = state,
        navigator = navigator,
        bridge = jsBridge,
        enabled = enabled,
        index = index,
        onIndex = onIndexChanged,
        background = contrastColor
            ?: DesignColors.ContrastTheme.ContrastPrimary.tone1
      )
    }
  }
}
