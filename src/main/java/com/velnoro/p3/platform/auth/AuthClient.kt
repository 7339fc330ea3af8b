package com.velnoro.p3.platform.auth

import com.velnoro.p3.api.auth.MagicLinkPollResponse
import com.velnoro.p3.api.auth.UserTier

/** The account server's sign-in requests, as the sign-in dialog makes them. */
interface AuthClient {
    /** What a request came back with: its [Success.value], the server's refusal, or no answer. */
    sealed interface Result<out T> {
        data class Success<T>(val value: T) : Result<T>

        /** The server refused with [code] (such as "invalid_credentials"), [message] for the user and the HTTP [status]. */
        data class Failure(val code: String, val message: String, val status: Int) : Result<Nothing>

        data object NetworkError : Result<Nothing>
    }

    /** The session a sign-in or a renewal gives; a missing [refreshToken] keeps the stored one out. */
    data class Tokens(val userId: String?, val accessToken: String, val refreshToken: String?, val tier: UserTier?)

    /** A new account; without tokens it waits for its email to be confirmed. */
    data class Registration(val userId: String, val accessToken: String?, val refreshToken: String?, val tier: UserTier?)

    /** Where the browser goes to sign in with Google. */
    data class GoogleSignIn(val authUrl: String)

    suspend fun login(email: String, password: String, signedIn: Boolean): Result<Tokens>

    suspend fun register(email: String, password: String, redeemCode: String?, newSignup: Boolean): Result<Registration>

    suspend fun refresh(refreshToken: String): Result<Tokens>

    suspend fun resendConfirmation(email: String): Result<Unit>

    suspend fun requestPasswordReset(email: String): Result<Unit>

    /** Emails a sign-in link; [token] is what [pollMagicLink] asks about until the link is opened. */
    suspend fun requestMagicLink(email: String, token: String, signedIn: Boolean): Result<Unit>

    suspend fun pollMagicLink(token: String): Result<MagicLinkPollResponse>

    suspend fun initGoogleSignIn(redirectUri: String, redeemCode: String?, signedIn: Boolean): Result<GoogleSignIn>
}

/** The account server's client under the name the settings hand it on by. */
typealias AccountService = AuthClient

/** The account's own details kept on the account server. */
interface AuthRepository {
    /** Takes [username] for the signed-in account. */
    suspend fun claimUsername(username: String): UsernameResult
}

/** How a username claim ended. */
sealed interface UsernameResult {
    data class UsernameAvailable(val username: String) : UsernameResult

    data object UsernameInvalid : UsernameResult

    data object UsernameTaken : UsernameResult

    data object UsernameChangeLimitReached : UsernameResult

    data object UsernameSaveFailed : UsernameResult
}

/** The user-facing text for a failed Google sign-in. */
object GoogleAuthenticationError {
    /** The text for the server's [code]; [fallback] for any code it has none for. */
    fun message(code: String?, fallback: String): String =
        if (code == "not_entitled") "We couldn't find your account. Did you subscribe already?" else fallback
}

/**
 * Whether an access token is the one the account server hands out for an account whose membership
 * isn't active yet (its `pending_` prefix): the sign-in then asks the user to become a supporter.
 */
fun isMembershipPendingToken(accessToken: String): Boolean = accessToken.startsWith("pending_")

/**
 * Whether a service's sign-in page shows in the app's own web view. The desktop's only embedded web
 * view is the player's, so every sign-in opens the browser and comes back through the local
 * callback server.
 */
val OAuthPlatform.usesEmbeddedWebAuth: Boolean get() = false
