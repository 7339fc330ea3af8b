package com.velnoro.player.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import io.github.kdroidfilter.webview.jsbridge.IJsMessageHandler
import io.github.kdroidfilter.webview.jsbridge.JsMessage
import io.github.kdroidfilter.webview.jsbridge.WebViewJsBridge
import io.github.kdroidfilter.webview.web.WebViewNavigator
import com.velnoro.p3.domain.playback.browsersession.BrowserSession
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * Registers the `mobileRemote*` and `openExternalUrl` JS->Native methods on
 * [WebViewJsBridge] and forwards each call to the caller's
 * [BridgeSessionConfig.onBridgeMessage] callback. Also collects Native->JS
 * scripts emitted on [BridgeSessionConfig.scripts] and dispatches them into
 * the WebView through the [WebViewNavigator].
 *
 * Registered as a side effect; no rendering.
 */
@Composable
internal fun SignedInRemoteChannel(
    bridge: WebViewJsBridge,
    navigator: WebViewNavigator,
    config: BridgeSessionConfig,
) {
    // Handlers read the latest callback through this state at invoke time.
    val cb = rememberUpdatedState(config.onBridgeMessage)

    // Keyed on the bridge, so a new bridge gets all four handlers registered again.
    LaunchedEffect(bridge) {
        listOf(
            "mobileRemoteStatus",
            "mobileRemoteDevice",
            "mobileRemoteDevices",
            "openExternalUrl",
        ).forEach { name ->
            bridge.register(
                object : IJsMessageHandler {
                    // Each handler captures its own name, which is also the first argument passed
                    // to the callback so one callback can tell the four methods apart.
                    override fun methodName(): String = name

                    override fun handle(
                        message: JsMessage,
                        navigator: WebViewNavigator?,
                        callback: (String) -> Unit,
                    ) {
                        // Read through the updated state at call time, so a new onBridgeMessage
                        // takes effect without registering the handlers again.
                        cb.value(name, message.params)
                        // The reply is always "OK" and is sent only after the callback returns,
                        // whatever the callback did.
                        callback("OK")
                    }
                },
            )
        }
    }

    // Inject Native->JS scripts as they arrive. The navigator is a key of the
    // effect so a new navigator restarts the collector.
    LaunchedEffect(navigator, config.scripts) {
        config.scripts.collect { script ->
            navigator.evaluateInNavigator(script)
        }
    }
}

/**
 * Registers the `signedInPlayerSignedOut` JS->Native message handler on
 * [WebViewJsBridge]. Lives next to [SignedInRemoteChannel]. Side effect; no
 * rendering.
 */
@Composable
internal fun ObserveSignedInPlayerSignedOut(bridge: WebViewJsBridge) {
    // Scope for the work launched from the handler; tied to this composition.
    val scope = rememberCoroutineScope()
    LaunchedEffect(bridge) {
        bridge.register(
            object : IJsMessageHandler {
                override fun methodName(): String = "signedInPlayerSignedOut"

                override fun handle(
                    message: JsMessage,
                    navigator: WebViewNavigator?,
                    callback: (String) -> Unit,
                ) {
                    // Surrounding whitespace is dropped, so a payload of only spaces counts as
                    // empty.
                    val kind = message.params.trim()
                    // Empty payloads are not persisted.
                    if (kind.isNotEmpty()) {
                        // Persisting runs in the composition scope rather than on the bridge
                        // thread; if the composable leaves first, the launched work is cancelled.
                        scope.launch { forgetSession(kind) }
                    }
                    // The reply is "OK" even for an empty payload that was not persisted, and it
                    // is sent before persisting finishes.
                    callback("OK")
                }
            },
        )
    }
}

/** The page of [service] ("spotify", "tidal") signed out: its players play previews from now on. */
private fun forgetSession(service: String) {
    KoinPlatform.getKoinOrNull()?.getOrNull<BrowserSession>()?.signOut(service)
}
