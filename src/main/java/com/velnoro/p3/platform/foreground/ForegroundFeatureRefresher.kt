/*
 * Refreshes feature flags whenever an attached AWT window gains focus. Each refresh runs as a
 * coroutine in the supplied scope, and failures are logged instead of rethrown. attach and detach
 * share one window-to-listener map, so each window is registered at most once and its exact
 * listener can be removed later.
 */
package com.velnoro.p3.platform.foreground

import com.velnoro.p3.logging.AppLogger
import com.velnoro.p3.platform.features.FeatureFlags3
import java.awt.Window
import java.awt.event.WindowEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ForegroundFeatureRefresher(
    private val features: FeatureFlags3,
    private val scope: CoroutineScope,
    private val logger: AppLogger,
) {

    /**
     * detach must pass the same listener instance to removeWindowFocusListener, so that instance
     * is kept here.
     */
    private val focusListeners = mutableMapOf<Window, java.awt.event.WindowFocusListener>()

    fun attach(window: Window) {
        // A second attach is ignored, so one focus gain cannot start duplicate refreshes.
        if (focusListeners.containsKey(window)) {
            logger.log("AppForegroundService") { "Window already attached, ignoring duplicate attach" }
            return
        }

        val listener = object : java.awt.event.WindowFocusListener {
            override fun windowGainedFocus(e: WindowEvent?) {
                launchRefresh()
            }

            override fun windowLostFocus(e: WindowEvent?) = Unit
        }
        focusListeners[window] = listener
        window.addWindowFocusListener(listener)
    }

    fun detach(window: Window) {
        // Detaching a window that was never attached does nothing.
        focusListeners.remove(window)?.let { listener ->
            window.removeWindowFocusListener(listener)
        }
    }

    private fun launchRefresh() {
        scope.launch {
            refreshFlags()
        }
    }

    private suspend fun refreshFlags() {
        try {
            features.refresh()
        } catch (error: Exception) {
            logger.logError("AppForegroundService", error) { "Failed to refresh feature flags" }
        }
    }

    companion object
}
