package com.velnoro.p3.platform.auth

import com.velnoro.p3.api.auth.UserTier

/**
 * Where the user's sign-in to their Tangle account stands. Callers also name an [ActiveSession]
 * SignedIn and a [SignedOut] Unauthenticated; SignedOutState is the plain signed-out state.
 */
sealed class AuthState {
    data object Unknown : AuthState()

    data object Refreshing : AuthState()

    /** Signed out; [isExpected] is false when the session ended on its own, with [message] saying why. */
    data class SignedOut(val isExpected: Boolean = true, val message: String? = null) : AuthState()

    /** A sign-up waits for the user to confirm [email]. */
    data class AwaitingConfirmation(val email: String) : AuthState()

    /** The user confirmed [email]; [requiresSignIn] when they still have to sign in. */
    data class Confirmed(val email: String, val confirmed: Boolean = true, val requiresSignIn: Boolean = false) : AuthState()

    data class ActiveSession(
        val accountId: String,
        val email: String?,
        private val accessToken: String,
        val accountEmail: String? = email,
        val displayName: String? = null,
        val username: String? = null,
        val avatarUrl: String? = null,
        val tier: UserTier? = null,
        val waxBalance: Int? = null,
    ) : AuthState() {
        val name: String? get() = displayName
        fun name(): String? = displayName
        fun accessToken(): String = accessToken
    }

    typealias SignedIn = ActiveSession
    typealias Unauthenticated = SignedOut

    companion object {
        val SignedOutState: AuthState = SignedOut()
    }
}
