/*
 * Warms the embedded web engine before its first use, with the strategy picked from the OS name.
 * For names containing "mac", a coroutine on the IO dispatcher forces the web view panel class to
 * load and initialize, then logs the result. Everywhere else, a tiny hidden window holds an empty
 * HTML web view and closes once the page finishes loading or 10 seconds pass. A daemon watchdog
 * thread disposes that window if it is still around after the same delay.
 */
package com.velnoro.app.platform.webview

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState

import com.velnoro.p3.logging.AppLogger
import com.velnoro.tangle.platform.WindowTranslucency

import io.github.kdroidfilter.webview.web.LoadingState
import io.github.kdroidfilter.webview.web.WebView
import io.github.kdroidfilter.webview.web.rememberWebViewNavigator
import io.github.kdroidfilter.webview.web.rememberWebViewStateWithHTMLData
import io.github.kdroidfilter.webview.wry.WryWebViewPanel

import java.util.Locale

import javax.swing.SwingUtilities

import kotlin.concurrent.thread

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The logger is looked up again on every access rather than stored.
 */
private val logger: AppLogger get() = AppLogger.getInstance()

/** How the web engine is warmed before its first use. */
enum class WryPrewarmMode {
    /** Load the native library only (macOS). */
    NativeLibraryOnly,

    /** Open a hidden 1 dp window with an empty web view. */
    HiddenWebView,
}

/**
 * Lowercases with the root locale, so "Mac OS X" gives NativeLibraryOnly, while "Windows 11" or an
 * empty string gives HiddenWebView.
 */
fun parsePrewarmMode(osName: String): WryPrewarmMode {
    val isMac = osName.lowercase(Locale.ROOT).contains("mac")
    return if (isMac) WryPrewarmMode.NativeLibraryOnly else WryPrewarmMode.HiddenWebView
}

@Composable
fun prewarmEngine() {
    // Nothing is warmed at all when the availability check reports false.
    if (!WebViewAvailability.instance.isAvailable()) return

    // The mode is computed once and survives recompositions. A missing os.name becomes an empty
    // string, which selects HiddenWebView.
    val prewarmMode = remember {
        parsePrewarmMode(System.getProperty("os.name") ?: "")
    }

    when (prewarmMode) {
        WryPrewarmMode.NativeLibraryOnly -> {
            // Only load the native library; no WebView is created here.
            LaunchedEffect(Unit) {
                withContext(Dispatchers.IO) {
                    val result = runCatching {
                        // Passing true initializes the class so its static initialization runs,
                        // using the class's own loader.
                        Class.forName(
                            WryWebViewPanel::class.java.name,
                            true,
                            WryWebViewPanel::class.java.classLoader,
                        )
                    }
                    // A failure is only logged as a warning and is not rethrown.
                    result
                        .onSuccess { logger.d("WryEnginePrewarmer") { "Wry native library preloaded (WebView prewarm skipped on macOS)" } }
                        .onFailure { e -> logger.w("WryEnginePrewarmer") { "Wry native library preload failed: ${e.message}" } }
                }
            }
        }
        WryPrewarmMode.HiddenWebView -> {
            prewarmHiddenWebView()
        }
    }
}

@Composable
private fun prewarmHiddenWebView() {
    // Setting this to false removes the Window from composition, closing it. Either the close
    // request or the end of loading does this.
    var isOpen by remember { mutableStateOf(true) }

    if (!isOpen) return

    Window(
        onCloseRequest = { isOpen = false },
        state = rememberWindowState(
            width = 1.dp,
            height = 1.dp,
        ),
        title = "",
        undecorated = true,
        resizable = false,
        alwaysOnTop = false,
        focusable = false,
    ) {
        // Hide the tiny window: make it invisible if possible, otherwise move it off-screen.
        LaunchedEffect(Unit) {
            // Zero opacity is used only when translucency is supported. Otherwise the 1 dp window
            // is placed at (-100, -100), off screen.
            if (WindowTranslucency.isTranslucent) {
                window.opacity = 0f
            } else {
                window.setLocation(-100, -100)
            }
        }

        // Disposes the window if it is still open after the timeout.
        DisposableEffect(Unit) {
            // Daemon, so it cannot keep the JVM alive. It sleeps 10 s and then disposes the window
            // on the Swing event thread, with any exception from dispose discarded.
            val safetyThread = thread(isDaemon = true, name = "wry-prewarm-watchdog") {
                try {
                    Thread.sleep(10_000L)
                    logger.w("WryEnginePrewarmer") { "Watchdog: prewarm window still open after 10000ms, force-disposing" }
                    SwingUtilities.invokeLater { runCatching { window.dispose() } }
                } catch (_: InterruptedException) {
                }
            }
            // Interrupting ends the sleep when the window leaves composition first, and the catch
            // swallows that interruption.
            onDispose { safetyThread.interrupt() }
        }

        val webViewState = rememberWebViewStateWithHTMLData("<html></html>")
        val navigator = rememberWebViewNavigator()

        WebView(
            state = webViewState,
            navigator = navigator,
            modifier = Modifier.size(1.dp),
        )

        LaunchedEffect(Unit) {
            // Waits for the loading state to become Finished, or yields null after 10 s. Both
            // cases reach the close at 145.
            val completed = withTimeoutOrNull(10_000L) {
                snapshotFlow { webViewState.loadingState }
                    .first { it is LoadingState.Finished }
            }
            if (completed != null) {
                logger.d("WryEnginePrewarmer") { "Wry engine pre-warmed successfully" }
            } else {
                logger.w("WryEnginePrewarmer") { "Wry engine pre-warm timed out after 10000ms" }
            }
            isOpen = false
        }
    }
}
