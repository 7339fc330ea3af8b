/*
 * Runs one Bandcamp connect attempt for a SourcesViewModel5 owner, in one of two modes picked by
 * isProfile: profile mode drives isProfileConnecting and profileError, and the other mode drives
 * the connection field. It marks the state busy, records a start event, then folds the Either
 * returned by platformSession.connect(username). On success, profile mode clears its busy flag and
 * calls refreshStatsFor, while the other mode sets Connected(username, null). Both modes then call
 * onConnectFinished. On failure, both modes record a failure event.
 */
package com.velnoro.app.ui.screens.sources

import arrow.core.Either
import com.velnoro.tangle.platform.BandcampConnectException
import com.velnoro.tangle.platform.BandcampProfileConnectError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal class BandcampConnectCoroutine(
    private val isProfile: Boolean,
    private val owner: SourcesViewModel5,
    private val username: String,
) {
    suspend fun runConnect(scope: CoroutineScope) {
        if (isProfile) {
            // Clearing profileError here keeps an error from an earlier attempt from showing while
            // this attempt runs.
            owner.screenStateMutable.update { it.copy(isProfileConnecting = true, profileError = null) }
        } else {
            owner.screenStateMutable.update { it.copy(connection = SourcesViewModel5.ConnectionState.Connecting) }
        }

        owner.analytics.track("platform.connect_started", mapOf("platform" to "bandcamp"))
        owner.platformSession.connect(username).fold(
            ifLeft = { error ->
                if (isProfile) {
                    // A BandcampConnectException maps to CONNECT_ERROR, and any other Left value
                    // maps to GENERAL_ERROR.
                    val classified = when (error) {
                        is BandcampConnectException -> BandcampProfileConnectError.CONNECT_ERROR
                        else -> BandcampProfileConnectError.GENERAL_ERROR
                    }
                    owner.screenStateMutable.update { it.copy(isProfileConnecting = false, profileError = classified) }
                } else {
                    owner.screenStateMutable.update { it.copy(connection = SourcesViewModel5.ConnectionState.Loading) }
                }
                owner.analytics.track(
                    "platform.connect_failed",
                    mapOf("platform" to "bandcamp", "error_domain" to "validation"),
                )
            },
            ifRight = {
                if (isProfile) {
                    owner.screenStateMutable.update { it.copy(isProfileConnecting = false) }
                    owner.refreshStatsFor()
                } else {
                    owner.screenStateMutable.update { it.copy(connection = SourcesViewModel5.ConnectionState.Connected(username, null)) }
                }
                owner.onConnectFinished()
            },
        )
    }
}
