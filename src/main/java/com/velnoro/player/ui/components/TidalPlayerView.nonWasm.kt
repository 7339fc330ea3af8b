/*
 * Chooses how a Tidal track is played and connects the embedded page to the app. The composable
 * waits for the sign-in state, then shows either the signed-in web player or the embedded page in
 * a platform web view. For the embedded page, the controls script is set as the init script and is
 * also run again after every finished load. In compact chrome a black, borderless style is added
 * too. The script reports playback states through kmpJsBridge, exposes pause, resume and toggle
 * functions on window, and clicks the play trigger until playback starts.
 */
package com.velnoro.player.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals
import io.github.kdroidfilter.webview.web.LoadingState
import io.github.kdroidfilter.webview.web.rememberWebViewState
import kotlinx.coroutines.flow.filter

/**
 * Tidal player: the web player when signed in, otherwise the embedded playback page.
 */
@Deprecated("Legacy UI — replaced by ui/designsystem. See FEAT-045.")
@Composable
fun TidalPlayerView(
    trackId: String,
    modifier: Modifier = Modifier,
    borderless: Boolean = true,
    index: Int = 0,
    onIndex: (Int) -> Unit = {},
    onLoaded: () -> Unit = {},
) {
    // The effect below is keyed on trackId and the callback, so switching to another track reports
    // true again.
    val onPlayingChange = LocalPlayerOnPlayingChange.current
    // Playback is reported as started for every shown track.
    LaunchedEffect(trackId, onPlayingChange) { onPlayingChange(true) }

    // null while the sign-in state is not known yet.
    val signedIn = rememberSignedInWebPlayer("tidal", trackId)
    // Nothing is drawn while the state is unknown, so neither player is created until one branch
    // is chosen.
    if (signedIn == null) return

    if (signedIn) {
        Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The borderless flag, index and onIndex are passed through unchanged.
            TidalWebPlayerView(trackId, borderless, index, onIndex)
        }
    } else {
        // This value is captured by the effect below, which is keyed only on state and navigator,
        // so a running collector keeps the value it started with.
        val compactChrome = unifiedPlayerActive()
            || ShellChromeLocals.chromeLocal.current == ShellChrome.Compact
        Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Not signed in: play the embedded page.
            EmbeddedPlaybackWebView(trackId) { bridge, navigator ->
                val state = rememberWebViewState(
                    url = MusicUrlBuilder.tidalEmbedUrl(trackId),
                ).also { webViewState ->
                    webViewState.webSettings.desktopWebSettings.initScript = embeddedPlaybackScript()
                }

                // After each finished load the controls script runs again; in compact chrome
                // the borderless style is added as well.
                LaunchedEffect(state, navigator) {
                    // snapshotFlow emits on every change of loadingState, and only Finished passes
                    // the filter, so each completed load or navigation runs the block once.
                    snapshotFlow { state.loadingState }
                        .filter { it is LoadingState.Finished }
                        .collect {
                            // The init script and this call can both run on the same document, and
                            // the __p3TidalControls flag makes the later one return at once.
                            navigator.evaluateInNavigator(embeddedPlaybackScript())
                            // The id check means repeated loads leave a single style element.
                            if (compactChrome) navigator.evaluateInNavigator("""
(function() {
  if (document.getElementById('p3-borderless')) return;
  var style = document.createElement('style');
  style.id = 'p3-borderless';
  style.textContent = 'html, body { background: #000 !important; } ' +
    '*:not(input) { border-color: transparent !important; box-shadow: none !important; outline: none !important; }';
  document.head.appendChild(style);
})();
""")
                        }
                }

                // The background follows the same choice as the injected style: black in compact
                // chrome, white otherwise.
                PlatformWebView(
                    state = state,
                    navigator = navigator,
                    bridge = bridge,
                    enabled = borderless,
                    index = index,
                    onIndex = onIndex,
                    background = if (compactChrome) Color.Black else Color.White,
                )
            }
        }
    }
}

/**
 * report drops a state equal to the previous one and queues the rest. A 50 ms interval flushes the
 * queue in order once callNative exists, then clears itself. update checks the media in a fixed
 * order: Buffering wins if any unpaused element has readyState below 3, then Playing, then Ended.
 * Paused is reported only after a play event has been seen. For example, a paused audio element
 * plus a video playing at readyState 4 gives Playing. Autoplay starts 300 ms after Ready and
 * clicks at most four times, 2500 ms apart; it stops early once playback has started.
 */
fun embeddedPlaybackScript(): String = """
(function() {
  if (window.__p3TidalControls) return;
  window.__p3TidalControls = true;
  var started = false;
  var last = null;

  // The app injects kmpJsBridge some time after the page starts; reports wait for it.
  var pending = [];
  var timer = null;
  function deliver() {
    if (!(window.kmpJsBridge && typeof window.kmpJsBridge.callNative === 'function')) return false;
    while (pending.length) window.kmpJsBridge.callNative('embeddedPlaybackState', pending.shift(), null);
    return true;
  }
  function report(state) {
    if (state === last) return;
    last = state;
    pending.push(state);
    if (deliver() || timer) return;
    timer = window.setInterval(function() {
      if (deliver()) { window.clearInterval(timer); timer = null; }
    }, 50);
  }

  function trigger() { return document.querySelector('tidal-play-trigger'); }
  function isPlaying() {
    var player = document.querySelector('.embed-player');
    return !!player && player.classList.contains('media-is-playing');
  }

  // The page has several media elements, so the state is read from all of them rather than
  // from whichever one sent an event.
  function update(event) {
    var media = Array.prototype.slice.call(document.querySelectorAll('audio, video'));
    if (event.type === 'play') started = true;
    if (media.some(function(m) { return !m.paused && m.readyState < 3; })) report('Buffering');
    else if (media.some(function(m) { return !m.paused; })) report('Playing');
    else if (media.some(function(m) { return m.ended; })) report('Ended');
    else if (started) report('Paused');
  }
  // Media events do not bubble; listening while capturing sees every audio and video element.
  ['play', 'playing', 'waiting', 'pause', 'ended'].forEach(function(name) {
    document.addEventListener(name, update, true);
  });

  window.pauseEmbeddedPlayback = function() {
    if (isPlaying() && trigger()) trigger().click();
  };
  window.resumeEmbeddedPlayback = function() {
    if (!isPlaying() && trigger()) trigger().click();
  };
  window.toggleEmbeddedPlayback = function() {
    if (trigger()) trigger().click();
  };

  var attempts = 0;
  function autoplay() {
    if (started || attempts++ >= 4) return;
    if (trigger()) trigger().click();
    window.setTimeout(autoplay, 2500);
  }
  function whenLoaded() {
    customElements.whenDefined('tidal-play-trigger').then(function() {
      // Not a playback state: tells the app the embed drew, so the player can be shown.
      report('Ready');
      window.setTimeout(autoplay, 300);
    });
  }
  if (document.readyState === 'complete') whenLoaded();
  else window.addEventListener('load', whenLoaded, { once: true });
})();
""".trimIndent()
