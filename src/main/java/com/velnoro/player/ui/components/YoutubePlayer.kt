/*
 * Loads a bundled HTML file once and shows it in a web view for the given video id; until the text
 * is read, or if reading fails, only an empty box is drawn. YoutubePlayerView reads the file in an
 * effect and keeps the text in state. Once the text is set, EmbeddedPlaybackWebView hands a bridge
 * and navigator to YoutubePlayerContent. That function builds the web view state from the HTML and
 * video id and passes it, with enabled, index and onIndex, to PlatformWebView.
 */
package com.velnoro.player.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.velnoro.p3.logging.AppLogger
import io.github.kdroidfilter.webview.jsbridge.WebViewJsBridge
import io.github.kdroidfilter.webview.web.WebViewNavigator
import lanvera.composeapp.generated.resources.Res

/**
 * Calls AppLogger.instance() on every use instead of holding the logger in a field.
 */
private fun getLogger(): AppLogger = AppLogger.instance()

@Deprecated("Legacy UI — replaced by ui/designsystem. See FEAT-045.")
@Composable
internal fun YoutubePlayerView(
    videoId: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    index: Int = 0,
    onIndex: (Int) -> Unit = {},
    onDone: () -> Unit = {},
) {
    var html by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the file is read only on first composition; a later videoId change does
    // not read it again.
    LaunchedEffect(Unit) {
        // runCatching turns a missing or unreadable resource into a failure result instead of
        // letting the exception escape the effect.
        val result = runCatching {
            Res.readBytes("files/youtubeplayer.html").decodeToString()
        }
        result.exceptionOrNull()?.let { error ->
            getLogger().error("YoutubePlayerView", error) {
                "Failed to load YouTube player HTML: ${error.message}"
            }
        }
        // A failure stores null, which keeps the placeholder on screen, since this effect does not
        // run again.
        html = result.getOrNull()
    }

    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Copied to a local so the null check smart-casts; a delegated state property cannot be
        // smart-cast.
        val htmlContent = html
        if (htmlContent == null) {
            Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Empty placeholder while the player HTML is not available
            }
        } else {
            EmbeddedPlaybackWebView(videoId) { bridge, navigator ->
                YoutubePlayerContent(
                    html = htmlContent,
                    videoId = videoId,
                    enabled = enabled,
                    index = index,
                    onIndex = onIndex,
                    bridge = bridge,
                    navigator = navigator,
                )
            }
        }
    }
}

@Composable
private fun YoutubePlayerContent(
    html: String,
    videoId: String,
    enabled: Boolean,
    index: Int,
    onIndex: (Int) -> Unit,
    bridge: WebViewJsBridge,
    navigator: WebViewNavigator,
) {
    val state = rememberYoutubePlayerWebViewState(html, videoId)

    PlatformWebView(
        state = state,
        navigator = navigator,
        bridge = bridge,
        enabled = enabled,
        index = index,
        onIndex = onIndex,
    )
}
