package com.velnoro.p3.platform.auth

import com.velnoro.p3.api.auth.UserTier
import kotlinx.coroutines.flow.StateFlow

typealias AuthStateSource = AuthSession

/**
 * The signed-in session with the user's Tangle account: its state, the stored tokens and the
 * membership tier. Callers read the state as state, authState or authState().
 */
interface AuthSession {
    val state: StateFlow<AuthState>
    val storedCredentials: StateFlow<Credentials?>
    val tier: StateFlow<UserTier?>

    /** An account that was created or bought for but is not signed in yet. */
    val pendingAccount: StateFlow<PendingAccount?>

    /** The session kept from an earlier run, before it is confirmed again. */
    fun snapshot(): StateFlow<SessionSnapshot?>

    fun saveSession(userId: String, email: String, accessToken: String, refreshToken: String, tier: UserTier? = null)
    fun updateSession(userId: String, accessToken: String, refreshToken: String, tier: UserTier?)
    fun clearSession()

    /** Renews the session with the account server; false when it could not. */
    suspend fun refresh(): Boolean
    suspend fun refreshTier()
    suspend fun requiresMigration(force: Boolean): Boolean
    suspend fun hasSupporterAccess(force: Boolean): Boolean

    /** Stops the session's background work when the program closes; a session with none does nothing. */
    fun dispose() = Unit

    val authState: StateFlow<AuthState> get() = state
    fun authState(): StateFlow<AuthState> = state

    data class Credentials(val userId: String, val refreshToken: String)

    data class PendingAccount(val email: String?)

    data class SessionSnapshot(val userId: String, private val token: String) {
        fun token(): String = token
    }
}

/** Watches the sign-up email until the user confirms it. */
interface EmailConfirmationCoordinator {
    enum class ConfirmNowResult {
        CONFIRMED, NOT_CONFIRMED, NOT_NEEDED, CHECK_FAILED;

        companion object {
            val Confirmed = CONFIRMED
        }
    }

    fun start(email: String, password: String, force: Boolean)
    suspend fun confirmNow(): ConfirmNowResult
    fun cancel()

    /** Sends what a confirmation still waits to send (the program calls it as it closes). */
    fun sendPending()
}

/** The services a user connects to by signing in on the service's own page. */
enum class OAuthPlatform {
    GOOGLE_SIGN_IN, Spotify, SoundCloud, Deezer, Tidal, YouTube, PartnerService, Discogs, APPLE_MUSIC;

    companion object {
        val Soundcloud = SoundCloud
        val YouTubeMusic = YouTube
    }
}
