/*
 * Builds the sidebar footer model from the auth state and an optional live tier, treating any
 * state other than an active session as signed out.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.api.auth.UserTier
import com.velnoro.p3.platform.auth.AuthState

internal fun resolveSidebarAccountFooter(
    authState: AuthState,
    tier: UserTier?,
): AccountFooterUi = authState.buildAccountFooter(tier)

private fun AuthState.buildAccountFooter(tier: UserTier?): AccountFooterUi {
    val session = this as? AuthState.ActiveSession
    // Membership is inactive only for an active session whose tier is not PAID, with the live tier
    // taking precedence over the session's own tier.
    return AccountFooterUi(
        isSignedIn = session != null,
        name = session?.name,
        email = session?.email,
        avatarUrl = session?.avatarUrl,
        membershipInactive = session != null && (tier ?: session.tier) != UserTier.PAID,
    )
}
