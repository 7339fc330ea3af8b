/*
 * Stand-in for the sign-in to the user's Tangle account (the account server, Google and magic
 * links), which is not rebuilt here. The program runs signed out: nothing here reaches a server, a
 * session is only what the program's own code (or a test) saves, and no tier is ever made up, so a
 * supporter check passes only for a session that was saved with the PAID tier. A sign-up waiting
 * for its email confirmation stays waiting: there is no server to ask. Every request to the account
 * server (sign-in, registration, links, username) is refused as unavailable.
 */
package com.velnoro.p3.platform.auth

import com.velnoro.p3.api.auth.UserTier
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/** The session, the email confirmation and the sign-in events in one object, signed out at first. */
class SignInStandIn : AuthSession, EmailConfirmationCoordinator, AuthCallbacks {
    override val state = MutableStateFlow<AuthState>(AuthState.SignedOut())
    override val storedCredentials = MutableStateFlow<AuthSession.Credentials?>(null)
    override val tier = MutableStateFlow<UserTier?>(null)
    override val pendingAccount = MutableStateFlow<AuthSession.PendingAccount?>(null)
    private val stored = MutableStateFlow<AuthSession.SessionSnapshot?>(null)
    private val mutableEvents = MutableSharedFlow<AuthEvent>(extraBufferCapacity = 8)
    override val events: SharedFlow<AuthEvent> = mutableEvents

    override fun snapshot(): StateFlow<AuthSession.SessionSnapshot?> = stored

    override fun saveSession(userId: String, email: String, accessToken: String, refreshToken: String, tier: UserTier?) {
        state.value = AuthState.ActiveSession(userId, email, accessToken, tier = tier)
        storedCredentials.value = AuthSession.Credentials(userId, refreshToken)
        stored.value = AuthSession.SessionSnapshot(userId, accessToken)
        this.tier.value = tier
        pendingAccount.value = null
        mutableEvents.tryEmit(AuthEvent.AuthEventSuccess(tier))
    }

    override fun updateSession(userId: String, accessToken: String, refreshToken: String, tier: UserTier?) {
        val email = (state.value as? AuthState.ActiveSession)?.email.orEmpty()
        saveSession(userId, email, accessToken, refreshToken, tier ?: this.tier.value)
    }

    override fun clearSession() {
        state.value = AuthState.SignedOut()
        storedCredentials.value = null
        stored.value = null
        tier.value = null
    }

    /** No account server to renew the session with. */
    override suspend fun refresh(): Boolean = false

    override suspend fun refreshTier() = Unit

    override suspend fun requiresMigration(force: Boolean): Boolean = false

    override suspend fun hasSupporterAccess(force: Boolean): Boolean =
        (state.value as? AuthState.ActiveSession)?.tier == UserTier.PAID

    override fun start(email: String, password: String, force: Boolean) {
        state.value = AuthState.AwaitingConfirmation(email)
        pendingAccount.value = AuthSession.PendingAccount(email)
    }

    /** Nothing can tell whether the email was confirmed. */
    override suspend fun confirmNow(): EmailConfirmationCoordinator.ConfirmNowResult =
        if (state.value is AuthState.AwaitingConfirmation) {
            EmailConfirmationCoordinator.ConfirmNowResult.CHECK_FAILED
        } else {
            EmailConfirmationCoordinator.ConfirmNowResult.NOT_NEEDED
        }

    override fun cancel() {
        if (state.value is AuthState.AwaitingConfirmation) state.value = AuthState.SignedOut()
        pendingAccount.value = null
    }

    override fun sendPending() = Unit

    override fun start() = Unit

    override fun stop() = Unit
}

/** The account server's client: no server, so every request is refused as unavailable. */
class AccountServerStandIn : AuthClient, AuthRepository {
    private val unavailable = AuthClient.Result.Failure(
        code = "unavailable",
        message = "Signing in to a Tangle account isn't available in this build.",
        status = 503,
    )

    override suspend fun login(email: String, password: String, signedIn: Boolean) = unavailable

    override suspend fun register(email: String, password: String, redeemCode: String?, newSignup: Boolean) = unavailable

    override suspend fun refresh(refreshToken: String) = unavailable

    override suspend fun resendConfirmation(email: String) = unavailable

    override suspend fun requestPasswordReset(email: String) = unavailable

    override suspend fun requestMagicLink(email: String, token: String, signedIn: Boolean) = unavailable

    override suspend fun pollMagicLink(token: String) = unavailable

    override suspend fun initGoogleSignIn(redirectUri: String, redeemCode: String?, signedIn: Boolean) = unavailable

    override suspend fun claimUsername(username: String): UsernameResult = UsernameResult.UsernameSaveFailed
}
