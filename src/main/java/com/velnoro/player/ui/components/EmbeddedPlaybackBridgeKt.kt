/*
 * Connects an embedded web player to Compose. EmbeddedPlaybackWebView creates a JS bridge and a
 * navigator under a reset key. It evaluates each EmbeddedPlaybackCommand from the command flow as
 * script in the page, then passes the bridge and navigator to the caller's content. The bridge
 * answers two page calls: one reports playback state and one writes a log line.
 * rememberWrapperPageServer separately loads an HTML resource into a load state that starts as
 * StartingState and ends as ReadyState or UnavailableState.
 */
package com.velnoro.player.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

import com.velnoro.p3.logging.AppLogger
import com.velnoro.p3.platform.spotify.api.SpotifyAuthApi

import io.github.kdroidfilter.webview.jsbridge.IJsMessageHandler
import io.github.kdroidfilter.webview.jsbridge.JsMessage
import io.github.kdroidfilter.webview.jsbridge.WebViewJsBridge
import io.github.kdroidfilter.webview.jsbridge.rememberWebViewJsBridge
import io.github.kdroidfilter.webview.web.WebViewNavigator
import io.github.kdroidfilter.webview.web.rememberWebViewNavigator

import kotlinx.coroutines.flow.Flow

import lanvera.composeapp.generated.resources.Res

@Composable
fun EmbeddedPlaybackWebView(
    resetKey: Any?,
    enabled: Boolean = true,
    content: @Composable (webhooks: WebViewJsBridge, navigator: WebViewNavigator) -> Unit,
) {
    // A new resetKey recreates the bridge and navigator.
    key(resetKey) {
        val webhooks = rememberEmbeddedPlaybackWebViewBridge(enabled)
        val navigaotr = rememberWebViewNavigator()

        ObserveEmbeddedPlaybackCommands(navigaotr)
        content(webhooks, navigaotr)
    }
}

@Composable
fun rememberWrapperPageServer(url: String): EmbeddedBrowserLoadState {
    // Keyed on url, so a new url resets the state to StartingState before the effect below reloads
    // it.
    val server = remember(url) { mutableStateOf<EmbeddedBrowserLoadState>(EmbeddedBrowserLoadState.StartingState) }

    LaunchedEffect(url) {
        // Any failure while reading or decoding becomes null, so a missing resource ends as
        // UnavailableState instead of escaping the effect.
        val html = try {
            Res.readBytes(url).decodeToString()
        } catch (e: Throwable) {
            null
        }
        // Empty or blank text is treated like a failed read; other text is passed through
        // SpotifyAuthApi.hostHtml before being stored.
        writeServer(server, if (html.isNullOrBlank()) {
            EmbeddedBrowserLoadState.UnavailableState
        } else EmbeddedBrowserLoadState.ReadyState(SpotifyAuthApi.hostHtml(html)))
    }

    return unwrapServer(server)
}

@Composable
fun ObserveEmbeddedPlaybackCommands(
    navigator: WebViewNavigator,
    commandFlow: Flow<EmbeddedPlaybackCommand> = LocalPlayerCommands.current,
) {
    // Collection restarts when the navigator or the flow changes, and commands are evaluated in
    // the page in the order they are emitted.
    LaunchedEffect(navigator, commandFlow) {
        commandFlow.collect { command ->
            navigator.evaluateInNavigator(command.toScript())
        }
    }
}

@Composable
private fun rememberEmbeddedPlaybackWebViewBridge(isActive: Boolean): WebViewJsBridge {
    val bridge = rememberWebViewJsBridge()
    // The handlers are registered once per bridge, so they read these updated states to see the
    // latest callback, reveal model and active flag without registering again.
    val stateCallback = rememberUpdatedState(LocalPlayerOnStateChange.current)
    val model = rememberUpdatedState(LocalEmbeddedPlayerReveal.current)
    val active = rememberUpdatedState(isActive)

    LaunchedEffect(bridge) {
        bridge.register(object : IJsMessageHandler {
            override fun methodName(): String = "embeddedPlaybackState"

            override fun handle(
                message: JsMessage,
                navigator: WebViewNavigator?,
                callback: (String) -> Unit,
            ) {
                // The reveal model gets every message, even while the bridge is inactive.
                getModel(model)?.onPlayerMessage(message.params)
                if (active.value) {
                    // The trimmed params are matched to a state name ignoring case, so surrounding
                    // spaces and letter case don't matter; text matching no entry triggers no
                    // callback.
                    EmbeddedPlaybackState.entries.firstOrNull {
                        it.name.equals(message.params.trim(), ignoreCase = true)
                    }?.let { state ->
                        getCallback(stateCallback).invoke(state)
                    }
                }
                // The page always gets "OK" back, whether or not the message matched a state.
                callback("OK")
            }
        })

        bridge.register(object : IJsMessageHandler {
            override fun methodName(): String = "playerLog"

            override fun handle(
                message: JsMessage,
                navigator: WebViewNavigator?,
                callback: (String) -> Unit,
            ) {
                // Only the first 300 characters of the message are logged.
                AppLogger.instance().log(tag = "Spotify page") { message.params.take(300) }
                callback("OK")
            }
        })
    }

    return bridge
}

private fun unwrapServer(server: MutableState<EmbeddedBrowserLoadState>): EmbeddedBrowserLoadState = server.value

private fun writeServer(server: MutableState<EmbeddedBrowserLoadState>, value: EmbeddedBrowserLoadState) {
    server.value = value
}

private fun getModel(model: State<EmbeddedPlayerReveal?>): EmbeddedPlayerReveal? = model.value

private fun getCallback(callback: State<(EmbeddedPlaybackState) -> Unit>): (EmbeddedPlaybackState) -> Unit =
    callback.value
