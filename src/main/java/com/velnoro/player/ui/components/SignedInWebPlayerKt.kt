/*
 * Decides on the desktop whether a signed-in web player can be used, and sets up its web view.
 * rememberSignedInWebPlayer reads a browser-session import flag from Koin. Only on macOS with that
 * flag on does it run hasValidSession off the main thread, yielding null until the check finishes.
 * In every other case it yields false. The other functions supply a fixed Safari-style user agent
 * and set the web view's init script.
 */
package com.velnoro.player.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember

import com.velnoro.p3.domain.playback.browsersession.BrowserSession
import com.velnoro.p3.platform.features.FeatureFlags

import io.github.kdroidfilter.webview.web.WebViewNavigator
import io.github.kdroidfilter.webview.web.WebViewState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

import org.koin.mp.KoinPlatform

@Composable
fun rememberSignedInWebPlayer(sessionId: String, gates: String): Boolean? {
    // Remembered once; it is null when no Koin instance has been started, which leads to the
    // constant false flow below.
    val koin = remember { KoinPlatform.getKoinOrNull() }
    val flags = remember(koin) {
        koin?.let {
            // A failed lookup of FeatureFlags also falls back to a flow that stays false.
            runCatching { it.get<FeatureFlags>().browserSessionImportEnabled }.getOrNull()
        } ?: MutableStateFlow(false)
    }
    val flagState = flags.collectAsState()

    // null while the session check is still pending on macOS
    val initial = if (isMac && flagState.readBoolean()) null else false

    // The producer restarts whenever sessionId, gates or the flag value changes, so turning the
    // flag on reruns the session check.
    return produceState(initialValue = initial, key1 = sessionId, key2 = gates, flagState.readBoolean()) {
        val macFlagOn = isMac && flagState.readBoolean()
        value = if (macFlagOn) {
            withContext(Dispatchers.IO) {
                hasValidSession(sessionId)
            }
        } else {
            false
        }
    }.value
}

/**
 * Computed once; a missing os.name property becomes an empty string and so counts as not macOS.
 */
private val isMac = System.getProperty("os.name")
    .orEmpty()
    .lowercase()
    .contains("mac")

fun getUserAgent(): String =
    "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/26.0 Safari/605.1.15"

@Composable
fun SignedInWebPlayerScript(
    state: WebViewState,
    navigator: WebViewNavigator,
    script: String,
) {
    // Assigned on every recomposition, replacing any script set before.
    state.webSettings.desktopWebSettings.initScript = script
}

private fun hasValidSession(sessionId: String): Boolean {
    // Without a started Koin instance there is no session to look up.
    val koin = KoinPlatform.getKoinOrNull() ?: return false
    // A missing browser session or a throwing lookup counts as invalid.
    val session = runCatching { koin.get<BrowserSession>() }.getOrNull() ?: return false
    return session.isAvailable(sessionId)
}

private fun State<Boolean>.readBoolean(): Boolean = value
