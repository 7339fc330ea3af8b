/*
 * Embeds a heavyweight desktop web view in a Compose box as the player surface, or shows a notice
 * when web views are unavailable. Each composition applies the surface settings and extends the
 * init script. It also registers an external-URL handler on the JS bridge and page scripts tied to
 * the navigator and native view. A loading-state collector marks the page loaded, and a reveal
 * script runs once the reveal holder allows it. Loaded and revealed together pick the surface
 * modifier, while changes of position, visibility or bounds trigger layout passes on the Swing
 * event thread.
 */
package com.velnoro.app.platform.webview

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned

import com.velnoro.player.ui.components.LocalFloatingPlayerState
import com.velnoro.player.ui.components.LocalEmbeddedPlayerReveal
import com.velnoro.player.ui.components.WryPageScripts
import com.velnoro.player.ui.components.evaluateInNavigator
import com.velnoro.player.ui.components.revealDelayFor
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.LocalIsDarkTheme

import io.github.kdroidfilter.webview.jsbridge.WebViewJsBridge
import io.github.kdroidfilter.webview.web.LoadingState
import io.github.kdroidfilter.webview.web.WebView
import io.github.kdroidfilter.webview.web.WebViewNavigator
import io.github.kdroidfilter.webview.web.WebViewState

import javax.swing.SwingUtilities

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterIsInstance

/**
 * Each delay is waited after the previous pass, so the passes land about 0, 150, 550 and 1550 ms
 * after the effect starts.
 */
private val REPAINT_DELAYS_MS = longArrayOf(0, 150, 400, 1000)

@Composable
fun WryTangleWebView(
    state: WebViewState,
    navigator: WebViewNavigator,
    jsBridge: WebViewJsBridge,
    modifier: Modifier = Modifier,
    showUnavailable: Boolean = true,
    index: Int = 0,
    onIndex: (Int) -> Unit = {},
    background: Color = DesignColors.Background.Neutral.surface,
    playerEnabled: Boolean = true,
) {
    val availability = WebViewAvailability.instance
    // Returns before any effect or WebView is created, but the hide acknowledgement still runs, so
    // index and onIndex are passed on in both branches.
    if (!availability.isAvailable()) {
        if (showUnavailable) {
            WebViewUnavailableNotice(modifier.fillMaxSize())
        }
        HeavyweightWebViewSupport.AcknowledgeHeavyweightHide(showUnavailable, index, onIndex)
        return
    }

    // Keyed on state, so a new background reaches configureSettings only with a new state, while
    // the Box below always paints the current background.
    val brandBg = remember(state) { background }
    HeavyweightWebViewSupport.configureSettings(state, DesktopWebViewSurface.Player, brandBg, playerEnabled)
    val reveal = LocalEmbeddedPlayerReveal.current
    val isDark = LocalIsDarkTheme.current
    val revealDelayMs = revealDelayFor(isDark)
    // Reassigned on every recomposition, and the previous result is fed back in as the base
    // script.
    state.webSettings.desktopWebSettings.initScript =
        HeavyweightWebViewSupport.composeInitScript(
            state.webSettings.desktopWebSettings.initScript,
            revealEnabled = reveal != null,
        )

    LaunchedEffect(jsBridge) {
        jsBridge.register(HeavyweightWebViewSupport.openExternalUrlHandler())
    }

    val webView = state.webView
    // Keyed on both navigator and webView, so a recreated native view unregisters the old pair
    // before the new one registers. A null webView registers nothing.
    DisposableEffect(navigator, webView) {
        if (webView != null) {
            WryPageScripts.register(navigator, webView)
        }
        onDispose {
            if (webView != null) {
                WryPageScripts.unregister(navigator, webView)
            }
        }
    }

    var loaded by remember { mutableStateOf(false) }
    // Keyed on Unit, so the collector lives as long as this composition and loaded never returns
    // to false. Every Finished state sets hasProvider and, if the player is already revealed, runs
    // the reveal script.
    LaunchedEffect(Unit) {
        snapshotFlow { state.loadingState }
            .filterIsInstance<LoadingState.Finished>()
            .collect {
                loaded = true
                if (reveal != null) {
                    reveal.hasProvider = true
                    if (reveal.revealed) {
                        navigator.evaluateInNavigator(HeavyweightWebViewSupport.revealScript(revealDelayMs))
                    }
                }
            }
    }
    // With no reveal holder this is true, so only loading gates the surface.
    val revealed = reveal?.revealed ?: true
    // Restarts whenever revealed flips; a page that finishes after the reveal is handled by the
    // collector above.
    LaunchedEffect(revealed) {
        if (reveal != null && revealed) {
            navigator.evaluateInNavigator(HeavyweightWebViewSupport.revealScript(revealDelayMs))
        }
    }

    // The native surface is shown only once the page has finished loading and the reveal allows it.
    val shouldUseWebView = loaded && revealed
    val floatingState = LocalFloatingPlayerState.current
    val floatingOffset = floatingState?.clampedPosition()

    var layoutBounds by remember { mutableStateOf(Rect.Zero) }
    val recreationWebView = state.webView

    // After the next frame, lay out the native panel again whenever its position,
    // visibility or bounds change.
    LaunchedEffect(floatingOffset, shouldUseWebView, layoutBounds) {
        // Waits one frame so the new bounds and surface modifier are applied before the panel lays
        // out.
        withFrameNanos { }
        val panel = state.webView?.nativeWebView ?: return@LaunchedEffect
        // doLayout is a Swing call, so it is posted to the event dispatch thread rather than run
        // on the coroutine.
        SwingUtilities.invokeLater { panel.doLayout() }
    }

    // Repeat the layout pass a few times while the native panel settles.
    LaunchedEffect(recreationWebView, shouldUseWebView) {
        // Keyed on the native view, so a recreated view restarts the passes from the first delay.
        val panel = recreationWebView?.nativeWebView ?: return@LaunchedEffect
        for (delayMs in REPAINT_DELAYS_MS) {
            if (delayMs > 0) delay(delayMs)
            SwingUtilities.invokeLater {
                panel.doLayout()
            }
            // Called on each of the four passes of every effect run.
            MacWebViewNewWindowHook.install()
        }
    }

    HeavyweightWebViewSupport.AcknowledgeHeavyweightHide(showUnavailable, index, onIndex)

    // onGloballyPositioned writes layoutBounds, a key of the layout effect, so any move or resize
    // of the box in the window triggers another layout pass.
    Box(
        modifier = modifier
            .then(
                surfaceModifier(shouldUseWebView, showUnavailable)
            )
            .background(background)
            .onGloballyPositioned { coords ->
                layoutBounds = coords.boundsInWindow()
            },
        contentAlignment = Alignment.TopStart,
    ) {
        WebView(
            state = state,
            modifier = Modifier.fillMaxSize(),
            navigator = navigator,
            jsBridge = jsBridge,
        )
    }
}
