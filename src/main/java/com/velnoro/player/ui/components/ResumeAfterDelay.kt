package com.velnoro.player.ui.components

import io.github.kdroidfilter.webview.web.WebViewNavigator
import kotlinx.coroutines.delay

/**
 * Delay before the `Resume` embed command is sent, giving the embedded
 * player time to start up first.
 */
private const val EMBED_BOOT_DELAY_MS = 800L

internal suspend fun runSuspend(navigator: WebViewNavigator) {
    // The suspending delay is cancelled with the calling effect, so a track change before it ends
    // sends no Resume.
    delay(EMBED_BOOT_DELAY_MS)
    navigator.evaluateInNavigator(EmbeddedPlaybackCommand.Resume.toScript())
}

/**
 * Whether a wrapper page is told to start playing by itself. Every player web view may autoplay
 * (configureSettings allows it), so none is.
 */
internal fun shouldForceAutoplay(): Boolean = false
