/*
 * Sets up the desktop player web view: settings give each surface its own profile folder under the
 * resolved root's cache, turn on autoplay, and turn off transparency on Windows. The init script
 * joins link interception, per-site CSS and zoom blocking, and can add a page fade. A theme script
 * is appended after them. The fade keeps the page hidden until the script from revealScript runs
 * or a ten-second timeout fires. Links caught in the page are posted to the bridge handler, which
 * opens only http and https URLs outside the app, while surfaceModifier and
 * AcknowledgeHeavyweightHide size and release the hidden surface.
 */
package com.velnoro.app.platform.webview

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.velnoro.p3.domain.core.ExternalPlaybackLauncher
import com.velnoro.p3.logging.AppLogger
import com.velnoro.p3.platform.files.TangleRootLocator

import io.github.kdroidfilter.webview.jsbridge.IJsMessageHandler
import io.github.kdroidfilter.webview.jsbridge.JsMessage
import io.github.kdroidfilter.webview.web.WebViewNavigator
import io.github.kdroidfilter.webview.web.WebViewState

import java.nio.file.Files
import java.nio.file.Path

import kotlinx.coroutines.delay

/**
 * Declared as a getter, so every use calls AppLogger.instance() again instead of keeping one
 * captured when the file loads.
 */
private val logger: AppLogger get() = AppLogger.instance()

/** The embedded web views, each with its own browser profile folder. */
enum class DesktopWebViewSurface(val profileSlug: String) {
    // The slug is the last folder of the profile path, so Player with root /r gives
    // /r/cache/webview2/player.
    Player("player"),
}

/** The helpers below as the player's web view reaches them. */
object HeavyweightWebViewSupport {
    /**
     * The calls are fully qualified because, inside this object, an unqualified call with the same
     * name and parameters resolves to the member itself and would recurse forever.
     */
    @Composable
    fun AcknowledgeHeavyweightHide(show: Boolean, generation: Int, onHideReleased: (Int) -> Unit) =
        com.velnoro.app.platform.webview.AcknowledgeHeavyweightHide(show, generation, onHideReleased)

    fun configureSettings(state: WebViewState, engine: DesktopWebViewSurface, transparentColor: Color, focused: Boolean) =
        com.velnoro.app.platform.webview.configureSettings(state, engine, transparentColor, focused)

    /** [revealEnabled] installs the page fade that the reveal script ends. */
    fun composeInitScript(themeScript: String?, revealEnabled: Boolean): String =
        com.velnoro.app.platform.webview.composeInitScript(themeScript, revealEnabled)

    fun openExternalUrlHandler(): IJsMessageHandler = com.velnoro.app.platform.webview.openExternalUrlHandler()

    fun revealScript(fadeMillis: Int): String = com.velnoro.app.platform.webview.revealScript(fadeMillis)
}

/**
 * Hidden always means 1dp, whatever mounted is; shown and mounted fills the space; shown but not
 * yet mounted is 0dp.
 */
fun surfaceModifier(show: Boolean, mounted: Boolean): Modifier =
    when {
        !show -> Modifier.size(1.dp)

        mounted -> Modifier.fillMaxSize()

        else -> Modifier.size(0.dp)
    }

@Composable
fun AcknowledgeHeavyweightHide(show: Boolean, generation: Int, onHideReleased: (Int) -> Unit) {
    // Starts at 0, so generation 0 is never released and each later generation is released once at
    // most.
    var releasedHideGeneration by remember { mutableStateOf(0) }
    // Keyed on show and generation, so a key change cancels a pending delay: if show turns true
    // within the 75 ms, onHideReleased is never called for that generation.
    LaunchedEffect(show, generation) {
        if (show || generation == 0 || generation == releasedHideGeneration) {
            return@LaunchedEffect
        }
        // Release each hidden generation only once, after a short delay.
        delay(75)
        // Recorded before the callback, so hiding again with generation 3 after 3 was released
        // returns early and does not call back a second time.
        releasedHideGeneration = generation
        onHideReleased(generation)
    }
}

fun configureSettings(
    state: WebViewState,
    engine: DesktopWebViewSurface,
    transparentColor: Color,
    focused: Boolean,
) {
    val settings = state.webSettings
    settings.backgroundColor = transparentColor
    // The focused flag is copied as given, and autoplay is enabled so media can start without a
    // click in the page.
    settings.desktopWebSettings.focused = focused
    settings.desktopWebSettings.autoplayWithoutUserInteraction = true
    // Transparency is only forced off when the OS name contains "win"; on other systems the
    // engine's own setting stays.
    if (isWindows(System.getProperty("os.name"))) {
        settings.desktopWebSettings.transparent = false
    }
    // Null when any step of resolution fails; the failure is logged rather than thrown, so
    // configuration still finishes.
    settings.desktopWebSettings.dataDirectory = resolveDataDirectory(engine)
}

/**
 * Lower-cases the name and checks for the substring, so "Windows 11" gives true.
 */
fun isWindows(osName: String): Boolean = osName.lowercase().contains("win")

/**
 * Joins root, "cache", "webview2" and the slug, so root /data/t with Player gives
 * /data/t/cache/webview2/player; an invalid root throws, and the caller catches it.
 */
fun profilePath(tangleRoot: String, engine: DesktopWebViewSurface): Path =
    Path.of(tangleRoot)
        .resolve("cache")
        .resolve("webview2")
        .resolve(engine.profileSlug)

/**
 * Each stage runs in runCatching, and the first failure logs and leaves the function through a
 * non-local return from the inline getOrElse lambda.
 */
private fun resolveDataDirectory(engine: DesktopWebViewSurface): String? {
    val tangleRoot =
        runCatching { TangleRootLocator.resolve() }
            .getOrElse { throwable ->
                logger.e(TAG) { "Failed to resolve Tangle root for WebView2 profile: ${throwable.message}" }
                return null
            }
    val profilePath =
        runCatching { profilePath(tangleRoot, engine) }
            .getOrElse { throwable ->
                logger.e(TAG) { "Failed to build WebView2 profile path: ${throwable.message}" }
                return null
            }
    return runCatching {
        // createDirectories also succeeds when the folder already exists, and the absolute path is
        // what the web view receives.
        Files.createDirectories(profilePath)
        profilePath.toAbsolutePath().toString()
    }.getOrElse { throwable ->
        logger.e(TAG) {
            "Failed to create WebView2 profile directory '$profilePath': ${throwable.message}"
        }
        null
    }
}

/**
 * Installs an opacity-fade stylesheet that hides the page and a `window.__p3Reveal`
 * function that animates the page in from transparent. A timeout reveals the page
 * if nothing else does.
 */
fun pageFadeScript(): String =
    """
    (function() {
        if (window.__p3PageFadeInstalled) return;
        window.__p3PageFadeInstalled = true;
        var hide = document.createElement('style');
        hide.id = 'p3-page-fade';
        hide.textContent = 'html { opacity: 0 !important; }';
        (document.head || document.documentElement).appendChild(hide);
        window.__p3Reveal = function(millis) {
            var root = document.documentElement;
            var style = document.getElementById('p3-page-fade');
            if (!style) return;
            root.style.opacity = '0';
            root.style.transition = 'opacity ' + millis + 'ms cubic-bezier(0.2, 0, 0, 1)';
            style.remove();
            requestAnimationFrame(function() { requestAnimationFrame(function() { root.style.opacity = '1'; }); });
        };
        setTimeout(function() { window.__p3Reveal(0); }, 10000);
    })();
    """.trimIndent()

/**
 * The && guard makes this a no-op when the fade was never installed; revealScript(250) yields
 * "window.__p3Reveal && window.__p3Reveal(250);", and once the fade style is removed any later
 * call returns at once.
 */
fun revealScript(fadeMillis: Int): String =
    "window.__p3Reveal && window.__p3Reveal($fadeMillis);"

/**
 * The order is always platform scripts, then the fade if requested, then the theme script, each
 * separated by a newline.
 */
fun composeInitScript(themeScript: String?, includeFade: Boolean): String {
    val platform = initScript()
    val fade = if (includeFade) "$platform\n${pageFadeScript()}" else platform
    // A null or blank theme script adds nothing, so the platform scripts plus any fade are
    // returned.
    if (themeScript.isNullOrBlank()) return fade
    // A theme script that already begins with the composed prefix is returned as is, so the
    // scripts are not doubled when the result is passed back in.
    if (themeScript.startsWith(fade)) return themeScript
    return "$fade\n$themeScript"
}

/**
 * Each part is guarded by its own window flag, so running the joined script twice installs every
 * handler only once.
 */
fun initScript(): String =
    buildString {
        // A capture-phase click handler walks up to the nearest anchor, cancels its navigation,
        // and sends the href through ipc.postMessage or kmpJsBridge.callNative; window.open is
        // wrapped the same way and falls back to the original when neither bridge exists.
        // Fragment, javascript, about, data and blob URLs are left alone.
        append(navInterceptScript())
        append("\n")
        // Adds a style element only when the host name contains one fixed domain; on every other
        // host the CSS string stays empty and nothing is injected.
        append(cssScript())
        append("\n")
        // Cancels Ctrl+wheel, Ctrl with +, - or 0, and the gesture events, so the page cannot be
        // zoomed.
        append(zoomBlockScript())
    }

// ── 1a. Navigation Intercept ──

private fun navInterceptScript(): String =
    """
    (function() {
        if (window.__p3NavInterceptInstalled) return;
        window.__p3NavInterceptInstalled = true;

        function shouldIgnoreUrl(url) {
            if (!url) return true;
            return url.startsWith('#') ||
                url.startsWith('javascript:') ||
                url.startsWith('about:') ||
                url.startsWith('data:') ||
                url.startsWith('blob:');
        }

        function sendToNative(url) {
            var msg = JSON.stringify({
                methodName: 'openExternalUrl',
                params: url,
                callbackId: -1
            });
            if (window.ipc && typeof window.ipc.postMessage === 'function') {
                window.ipc.postMessage(msg);
                return true;
            }
            if (window.kmpJsBridge && typeof window.kmpJsBridge.callNative === 'function') {
                window.kmpJsBridge.callNative('openExternalUrl', url, null);
                return true;
            }
            return false;
        }

        document.addEventListener('click', function(event) {
            var target = event.target;
            while (target && target.tagName !== 'A') {
                target = target.parentElement;
            }
            if (!target || !target.href) return;
            if (shouldIgnoreUrl(target.href)) return;
            event.preventDefault();
            event.stopPropagation();
            sendToNative(target.href);
        }, true);

        var origOpen = window.open;
        window.open = function(url, target, features) {
            if (typeof url === 'string' && !shouldIgnoreUrl(url) && sendToNative(url)) {
                return null;
            }
            if (origOpen) return origOpen.call(window, url, target, features);
            return null;
        };
    })();
    """.trimIndent()

// ── 1b. Per-Site CSS ──

private fun cssScript(): String =
    """
    (function() {
        if (window.__p3CssInjected) return;
        window.__p3CssInjected = true;

        var css = '';
        var host = window.location.hostname;

        if (host.indexOf('spotify.com') !== -1) {
            css =
                '* { border-radius: 0 !important; } ' +
                'button, [role="button"], ' +
                '[class*="play"], [class*="Play"], ' +
                '[class*="progress"], [class*="Progress"], ' +
                '[class*="indicator"], [class*="Indicator"], ' +
                '[class*="slider"], [class*="Slider"], ' +
                '[class*="thumb"], [class*="Thumb"], ' +
                '[class*="volume"], [class*="Volume"], ' +
                '[class*="Control"], [data-testid*="control"], ' +
                '[class*="circle"], [class*="Circle"], ' +
                '[class*="rounded-full"] ' +
                '{ border-radius: 9999px !important; } ' +
                '[class*="NowPlaying"] div { border-radius: 2px !important; }';
        }

        if (css) {
            var style = document.createElement('style');
            style.textContent = css;
            (document.head || document.documentElement).appendChild(style);
        }
    })();
    """.trimIndent()

// ── 1c. Zoom Block ──

private fun zoomBlockScript(): String =
    """
    (function() {
        if (window.__p3ZoomBlocked) return;
        window.__p3ZoomBlocked = true;
        document.addEventListener('wheel', function(e) { if (e.ctrlKey) e.preventDefault(); }, { passive: false });
        document.addEventListener('keydown', function(e) {
            if (e.ctrlKey && (e.key === '+' || e.key === '-' || e.key === '0')) e.preventDefault();
        });
        document.addEventListener('gesturestart', function(e) { e.preventDefault(); });
        document.addEventListener('gesturechange', function(e) { e.preventDefault(); });
        document.addEventListener('gestureend', function(e) { e.preventDefault(); });
    })();
    """.trimIndent()

// ── 2. JS → Native Bridge Handler ──

fun openExternalUrlHandler(): IJsMessageHandler =
    object : IJsMessageHandler {
        // This must match the methodName 'openExternalUrl' that the page script posts, or its
        // messages go unhandled.
        override fun methodName(): String = "openExternalUrl"

        override fun handle(message: JsMessage, navigator: WebViewNavigator?, callback: (String) -> Unit) {
            val url = message.params.trim()
            // A non-web scheme is logged and skipped but still answered "OK"; a blank URL is
            // logged as opening, yet nothing is launched.
            if (url.isNotBlank() && !isWebUrl(url)) {
                logger.e(TAG) { "Ignoring external URL with unsupported scheme: $url" }
                callback("OK")
                return
            }
            logger.i(TAG) { "Opening external URL: $url" }
            if (url.isNotBlank()) {
                ExternalPlaybackLauncher.open(url)
            }
            // Every path ends with callback("OK"), so the page never sees a failure.
            callback("OK")
        }
    }

private fun isWebUrl(url: String): Boolean {
    val scheme = url.substringBefore(':', "").lowercase()
    return scheme == "http" || scheme == "https"
}

private const val TAG = "HeavyweightWebViewSupport"
