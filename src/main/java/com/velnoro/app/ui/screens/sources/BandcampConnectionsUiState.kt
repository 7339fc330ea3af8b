/*
 * Bundles the Bandcamp Full Access state with the profile connection's username, in-progress flag
 * and connect error.
 */
package com.velnoro.app.ui.screens.sources

import com.velnoro.tangle.platform.BandcampProfileConnectError

/**
 * Only fullAccess must be given; the profile fields default to unconnected, idle and error-free.
 */
data class BandcampConnectionsUiState(
    val fullAccess: BandcampFullAccessUiState,
    /** The connected profile's username, or null. */
    val profileUsername: String? = null,
    val profileConnecting: Boolean = false,
    val profileError: BandcampProfileConnectError? = null,
)
