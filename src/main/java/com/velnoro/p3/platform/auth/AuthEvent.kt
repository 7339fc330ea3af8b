package com.velnoro.p3.platform.auth

import com.velnoro.p3.api.auth.UserTier
import kotlinx.coroutines.flow.Flow

/** What happened to the sign-in: it succeeded with the account's [AuthEventSuccess.tier], or failed. */
sealed interface AuthEvent {
    data class AuthEventSuccess(val tier: UserTier?) : AuthEvent

    data class AuthEventError(val message: String?) : AuthEvent

    typealias Success = AuthEventSuccess
}

/**
 * The sign-in events as they happen, for the membership pages that refresh the billing state on
 * them; [start] and [stop] bracket a page's interest. EventBus is the same stream under its other
 * name.
 */
interface AuthCallbacks {
    val events: Flow<AuthEvent>

    fun start()

    fun stop()
}

typealias EventBus = AuthCallbacks
