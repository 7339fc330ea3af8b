/*
 * Watches a platform's auth state flow, forwards each value, and reports connect attempts to
 * analytics. startConnect sets a flag that collectPlatformState reads. A Connected state loads the
 * account name, then tracks success and launches onConnected. An Error tracks failure. Both clear
 * the flag, so each attempt is reported once. Every non-connected state calls onFinished.
 */
package com.velnoro.app.ui.screens.sources

import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.tangle.platform.AuthState
import com.velnoro.tangle.platform.Connected
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class PlatformConnectionMonitor(
    private val state: StateFlow<AuthState>,
    private val scope: CoroutineScope,
    private val analytics: AnalyticsTracker,
    private val platformName: String,
    private val onStateChanged: (AuthState) -> Unit,
    private val loadAccountName: suspend () -> Unit,
    private val onConnected: suspend () -> Unit,
    private val onFinished: () -> Unit,
) {
    /**
     * Set only by startConnect and cleared once a success or failure is reported.
     */
    private var connectRequested = false

    fun collectPlatformState(): Job = state.onEach { authState ->
        onStateChanged(authState)
        when {
            authState is Connected -> loadAccountName()
            authState is AuthState.Error && connectRequested -> {
                analytics.track(
                    "platform.connect_failed",
                    mapOf("platform" to platformName, "error_domain" to "auth"),
                )
                connectRequested = false
                onFinished()
                return@onEach
            }
            else -> {
                // Covers errors with no pending connect and every other non-connected state.
                onFinished()
                return@onEach
            }
        }

        // Only report a successful connection once per user-initiated connect attempt.
        if (connectRequested) {
            analytics.track("platform.connected", mapOf("platform" to platformName))
            // Launched separately, so a slow onConnected does not hold up collection of later
            // states.
            scope.launch { onConnected() }
            connectRequested = false
        }
    }.launchIn(scope)

    fun startConnect() {
        connectRequested = true
        analytics.track("platform.connect_started", mapOf("platform" to platformName))
    }
}
