package com.velnoro.mobile.ui.shell.host

/**
 * Account facts for the compact You sheet. Pure (no platform types).
 *
 * [supporter] is the single paid-membership signal: `UserTier.PAID`. It carries
 * no date.
 */
data class CompactYouAccount(
    val signedIn: Boolean = false,
    val displayName: String? = null,
    val username: String? = null,
    val email: String? = null,
    val avatarUrl: String? = null,
    val supporter: Boolean = false,
)
