package com.velnoro.app.platform.webview

import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import com.velnoro.p3.domain.core.ExternalPlaybackLauncher
import com.velnoro.p3.logging.AppLogger
import com.velnoro.player.ui.components.EmbeddedLinkResolver
import com.velnoro.player.ui.components.EmbeddedPlayerLinkAction
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Handles new-window requests (`target=_blank` / `window.open`) from macOS web views. Replaces WryWebViewUIDelegate's
 * `webView:createWebViewWithConfiguration:forNavigationAction:windowFeatures:` so links classified as
 * [EmbeddedPlayerLinkAction.OpenOutside] are opened through [ExternalPlaybackLauncher]. The callback always returns nil, so no
 * popup web view is created. All calls go through libobjc; a failure is logged and leaves the hook uninstalled.
 */
object MacWebViewNewWindowHook {
    /**
     * Guards a single install; set only once the delegate class is found, so a later call can
     * retry if the class was not yet registered.
     */
    private val installed = AtomicBoolean(false)

    // Held strongly so the native callback stays alive after it has been installed.
    private val createWebViewCallback = CreateWebViewImp(::openNewWindowOutside)

    private val objcLibrary: NativeLibrary by lazy { NativeLibrary.getInstance("objc") }

    fun install() {
        if (installed.get() || !isMacOs()) return
        try {
            val delegateClass =
                objcLibrary.getFunction("objc_getClass").invokePointer(arrayOf<Any?>("WryWebViewUIDelegate")) ?: return
            if (Pointer.nativeValue(delegateClass) == 0L) return
            // A concurrent caller that lost the race returns here, so the method is replaced at
            // most once.
            if (!installed.compareAndSet(false, true)) return
            // Type encoding "@@:@@@@" means object return, self, _cmd, then four object arguments,
            // matching the six callback parameters.
            objcLibrary.getFunction("class_replaceMethod").invokePointer(
                arrayOf(
                    delegateClass,
                    registerSelector("webView:createWebViewWithConfiguration:forNavigationAction:windowFeatures:"),
                    createWebViewCallback,
                    "@@:@@@@",
                ),
            )
            AppLogger.logger().info("MacWryNewWindowLinks") { "Player web views open new windows outside the app" }
        } catch (throwable: Throwable) {
            AppLogger.logger().error("MacWryNewWindowLinks") {
                "Could not route player new windows: ${throwable.message}"
            }
        }
    }

    /**
     * Runs on the WebKit callback thread and must not throw; returning null tells WebKit to create
     * no popup, so links that are not OpenOutside are dropped.
     */
    private fun openNewWindowOutside(
        delegate: Pointer?,
        selector: Pointer?,
        webView: Pointer?,
        configuration: Pointer?,
        navigationAction: Pointer?,
        windowFeatures: Pointer?,
    ): Pointer? {
        try {
            val url =
                navigationAction?.let(::extractUrlString) ?: return null
            if (EmbeddedLinkResolver.classifyLink(url) == EmbeddedPlayerLinkAction.OpenOutside) {
                AppLogger.logger()
                // The message is built but not logged.
                val message = { "Opening new window outside the player: $url" }
                // Launching happens on a daemon thread so the delegate callback returns at once
                // and cannot keep the JVM alive on exit.
                thread(isDaemon = true, name = "player-new-window") {
                    ExternalPlaybackLauncher.launch(url)
                }
            }
        } catch (_: Throwable) {
            // best effort; never let a JNA failure throw into WebKit
        }
        return null
    }

    /**
     * Walks request, then URL, then absoluteString, then UTF8String; any nil step yields null and
     * the link is ignored.
     */
    private fun extractUrlString(navigationAction: Pointer): String? {
        val urlRequest = sendMessage(navigationAction, "request") ?: return null
        val nsUrl = sendMessage(urlRequest, "URL") ?: return null
        val nsString = sendMessage(nsUrl, "absoluteString") ?: return null
        val cString = sendMessage(nsString, "UTF8String") ?: return null
        return cString.getString(0, "UTF-8")
    }

    /**
     * A zero pointer is mapped to null so callers can chain with the elvis operator.
     */
    private fun sendMessage(
        receiver: Pointer,
        selector: String,
    ): Pointer? =
        objcLibrary
            .getFunction("objc_msgSend")
            .invokePointer(arrayOf(receiver, registerSelector(selector)))
            ?.takeIf { Pointer.nativeValue(it) != 0L }

    /**
     * sel_registerName returns the same selector for the same name, so registering on every call
     * is harmless.
     */
    private fun registerSelector(name: String): Pointer =
        objcLibrary.getFunction("sel_registerName").invokePointer(arrayOf<Any?>(name))

    private fun isMacOs(): Boolean = System.getProperty("os.name").contains("Mac", ignoreCase = true)
}
