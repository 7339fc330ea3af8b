/*
 * Stand-in for the sign-in to the user's Tangle account (the account server, Google and magic
 * links), which is not rebuilt here. The account server's requests go to the replacement server in
 * stubs/com/velnoro/server (AccountEndpoints) at the setting app.server.url, which keeps free
 * accounts in memory: signing in or registering with an email and password gives a free account's
 * session, whose access token that server takes as the caller's. Without the setting every request
 * is refused as unavailable and the program stays signed out. Google sign-in needs a browser and
 * is refused here. No tier is ever made up: supporter access passes only for a session saved with
 * the PAID tier, which nothing but a test's own call saves. The session is kept in the settings'
 * file given as [kept] (its email and tokens) and, at the next start, is the snapshot until the
 * account server renews it; a session the server no longer knows is dropped.
 */
package com.velnoro.p3.platform.auth

import com.velnoro.p3.api.auth.MagicLinkPollResponse
import com.velnoro.p3.api.auth.MagicLinkPollStatus
import com.velnoro.p3.api.auth.UserTier
import com.velnoro.p3.api.sync.CloudLibraryApi
import com.velnoro.p3.data.preferences.PreferenceFile
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.future.await
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** The session, the email confirmation and the sign-in events in one object, signed out at first. */
class SignInStandIn(
    private val server: AccountServerStandIn = AccountServerStandIn(),
    private val kept: PreferenceFile? = null,
) : AuthSession, EmailConfirmationCoordinator, AuthCallbacks {
    override val state = MutableStateFlow<AuthState>(AuthState.SignedOut())
    override val storedCredentials = MutableStateFlow<AuthSession.Credentials?>(null)
    override val tier = MutableStateFlow<UserTier?>(null)
    override val pendingAccount = MutableStateFlow<AuthSession.PendingAccount?>(null)
    private val stored = MutableStateFlow<AuthSession.SessionSnapshot?>(null)
    private val mutableEvents = MutableSharedFlow<AuthEvent>(extraBufferCapacity = 8)
    override val events: SharedFlow<AuthEvent> = mutableEvents
    private var pendingPassword: String? = null
    private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        // A username the account server takes is the session's from then on.
        server.onUsernameClaimed = { name -> state.update { (it as? AuthState.ActiveSession)?.copy(username = name) ?: it } }
        restoreKeptSession()
    }

    /** The session of an earlier run: its snapshot, then the session again once the server renews it. */
    private fun restoreKeptSession() {
        val file = kept ?: return
        val userId = file[KEPT_USER_ID] ?: return
        val refreshToken = file[KEPT_REFRESH_TOKEN] ?: return
        storedCredentials.value = AuthSession.Credentials(userId, refreshToken)
        stored.value = AuthSession.SessionSnapshot(userId, file[KEPT_ACCESS_TOKEN].orEmpty())
        background.launch {
            when (val renewed = server.refresh(refreshToken)) {
                is AuthClient.Result.Success -> renewed.value.let { tokens ->
                    saveSession(tokens.userId ?: userId, file[KEPT_EMAIL].orEmpty(), tokens.accessToken, tokens.refreshToken ?: refreshToken, tokens.tier)
                }
                is AuthClient.Result.Failure -> clearSession()
                AuthClient.Result.NetworkError -> Unit
            }
        }
    }

    override fun snapshot(): StateFlow<AuthSession.SessionSnapshot?> = stored

    override fun saveSession(userId: String, email: String, accessToken: String, refreshToken: String, tier: UserTier?) {
        // Kept before the session shows, so a program closed as soon as it is signed in keeps it.
        kept?.let { file ->
            file[KEPT_USER_ID] = userId
            file[KEPT_EMAIL] = email
            file[KEPT_ACCESS_TOKEN] = accessToken
            file[KEPT_REFRESH_TOKEN] = refreshToken
        }
        state.value = AuthState.ActiveSession(userId, email, accessToken, tier = tier, username = server.usernameOf(accessToken))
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

    /** Signs out here and ends the session on the account server too. */
    override fun clearSession() {
        (state.value as? AuthState.ActiveSession)?.accessToken()?.let { token -> background.launch { server.signOut(token) } }
        state.value = AuthState.SignedOut()
        storedCredentials.value = null
        stored.value = null
        tier.value = null
        kept?.let { file -> listOf(KEPT_USER_ID, KEPT_EMAIL, KEPT_ACCESS_TOKEN, KEPT_REFRESH_TOKEN).forEach { file[it] = null } }
    }

    /** Renews the session with the account server. */
    override suspend fun refresh(): Boolean {
        val credentials = storedCredentials.value ?: return false
        val renewed = server.refresh(credentials.refreshToken) as? AuthClient.Result.Success ?: return false
        val tokens = renewed.value
        updateSession(tokens.userId ?: credentials.userId, tokens.accessToken, tokens.refreshToken ?: credentials.refreshToken, tokens.tier)
        return true
    }

    override suspend fun refreshTier() = Unit

    override suspend fun requiresMigration(force: Boolean): Boolean = false

    override suspend fun hasSupporterAccess(force: Boolean): Boolean =
        (state.value as? AuthState.ActiveSession)?.tier == UserTier.PAID

    override fun start(email: String, password: String, force: Boolean) {
        state.value = AuthState.AwaitingConfirmation(email)
        pendingAccount.value = AuthSession.PendingAccount(email)
        pendingPassword = password
    }

    /** Signs in with the sign-up's email and password: the account server refuses an unconfirmed email. */
    override suspend fun confirmNow(): EmailConfirmationCoordinator.ConfirmNowResult {
        val email = (state.value as? AuthState.AwaitingConfirmation)?.email ?: return EmailConfirmationCoordinator.ConfirmNowResult.NOT_NEEDED
        return when (val outcome = server.login(email, pendingPassword.orEmpty(), signedIn = false)) {
            is AuthClient.Result.Success -> {
                val tokens = outcome.value
                saveSession(tokens.userId.orEmpty(), email, tokens.accessToken, tokens.refreshToken.orEmpty(), tokens.tier)
                pendingPassword = null
                EmailConfirmationCoordinator.ConfirmNowResult.CONFIRMED
            }
            is AuthClient.Result.Failure ->
                if (outcome.code == "email_not_confirmed") EmailConfirmationCoordinator.ConfirmNowResult.NOT_CONFIRMED
                else EmailConfirmationCoordinator.ConfirmNowResult.CHECK_FAILED
            AuthClient.Result.NetworkError -> EmailConfirmationCoordinator.ConfirmNowResult.CHECK_FAILED
        }
    }

    override fun cancel() {
        if (state.value is AuthState.AwaitingConfirmation) state.value = AuthState.SignedOut()
        pendingAccount.value = null
        pendingPassword = null
    }

    override fun sendPending() = Unit

    override fun start() = Unit

    override fun stop() = Unit

    private companion object {
        const val KEPT_USER_ID = "session_user_id"
        const val KEPT_EMAIL = "session_email"
        const val KEPT_ACCESS_TOKEN = "session_access_token"
        const val KEPT_REFRESH_TOKEN = "session_refresh_token"
    }
}

/**
 * The account server's client, speaking JSON to /v1/auth on the replacement server at [baseUrl];
 * [accessToken] is the signed-in session's, for the requests made as the account.
 */
class AccountServerStandIn(
    private val baseUrl: () -> String? = CloudLibraryApi::configuredServerUrl,
    private val accessToken: () -> String? = { null },
) : AuthClient, AuthRepository {
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build()

    /** The username the server gave with each session's access token. */
    private val usernames = java.util.concurrent.ConcurrentHashMap<String, String>()

    /** Called with the account's new username once the server takes a claim. */
    var onUsernameClaimed: (String) -> Unit = {}

    fun usernameOf(accessToken: String): String? = usernames[accessToken]

    override suspend fun login(email: String, password: String, signedIn: Boolean) =
        send("login", "email" to email, "password" to password).map { it.tokens() }

    override suspend fun register(email: String, password: String, redeemCode: String?, newSignup: Boolean) =
        send("register", "email" to email, "password" to password).map {
            AuthClient.Registration(it.text("userId").orEmpty(), it.text("accessToken"), it.text("refreshToken"), it.tier())
        }

    override suspend fun refresh(refreshToken: String) = send("refresh", "refreshToken" to refreshToken).map { it.tokens() }

    override suspend fun resendConfirmation(email: String) = send("resend-confirmation", "email" to email).map { }

    override suspend fun requestPasswordReset(email: String) = send("password-reset", "email" to email).map { }

    override suspend fun requestMagicLink(email: String, token: String, signedIn: Boolean) =
        send("magic-link", "email" to email, "token" to token).map { }

    override suspend fun pollMagicLink(token: String) = send("magic-link/$token", method = "GET").map {
        MagicLinkPollResponse(MagicLinkPollStatus.valueOf(it.text("status")!!), it.text("userId"), it.text("accessToken"), it.text("refreshToken"))
    }

    /** Google's sign-in page needs a browser, which can't come back here. */
    override suspend fun initGoogleSignIn(redirectUri: String, redeemCode: String?, signedIn: Boolean) =
        AuthClient.Result.Failure("unavailable", "Signing in with Google isn't available in this build.", 503)

    override suspend fun claimUsername(username: String): UsernameResult =
        when (val outcome = send("username", "username" to username, method = "PUT")) {
            is AuthClient.Result.Success -> UsernameResult.UsernameAvailable(outcome.value.text("username").orEmpty().also(onUsernameClaimed))
            is AuthClient.Result.Failure -> when (outcome.code) {
                "username_invalid" -> UsernameResult.UsernameInvalid
                "username_taken" -> UsernameResult.UsernameTaken
                else -> UsernameResult.UsernameSaveFailed
            }
            AuthClient.Result.NetworkError -> UsernameResult.UsernameSaveFailed
        }

    /** Ends the session of [token] on the server. */
    suspend fun signOut(token: String) {
        send("logout", method = "POST", token = token)
    }

    private suspend fun send(
        path: String,
        vararg fields: Pair<String, String>,
        method: String = "POST",
        token: String? = accessToken(),
    ): AuthClient.Result<JsonObject> {
        val base = baseUrl()?.trimEnd('/')?.takeIf { it.isNotEmpty() }
            ?: return AuthClient.Result.Failure("unavailable", "Signing in to a Tangle account needs the server (app.server.url).", 503)
        val body = JsonObject(fields.associate { (key, value) -> key to JsonPrimitive(value) }).toString()
        val request = HttpRequest.newBuilder(URI("$base/v1/auth/$path"))
            .timeout(Duration.ofSeconds(30))
            .header("Content-Type", "application/json")
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .method(method, if (method == "GET") HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofString(body))
            .build()
        val response = try {
            http.sendAsync(request, HttpResponse.BodyHandlers.ofString()).await()
        } catch (_: IOException) {
            return AuthClient.Result.NetworkError
        }
        val json = runCatching { Json.parseToJsonElement(response.body()).jsonObject }.getOrElse { JsonObject(emptyMap()) }
        return if (response.statusCode() in 200..299) {
            json.text("accessToken")?.let { access -> json.text("username")?.let { usernames[access] = it } }
            AuthClient.Result.Success(json)
        } else {
            AuthClient.Result.Failure(json.text("error") ?: "unknown", json.text("message") ?: "The account server answered ${response.statusCode()}.", response.statusCode())
        }
    }

    private fun <T> AuthClient.Result<JsonObject>.map(value: (JsonObject) -> T): AuthClient.Result<T> = when (this) {
        is AuthClient.Result.Success -> AuthClient.Result.Success(value(this.value))
        is AuthClient.Result.Failure -> this
        AuthClient.Result.NetworkError -> AuthClient.Result.NetworkError
    }

    private fun JsonObject.tokens() = AuthClient.Tokens(text("userId"), text("accessToken").orEmpty(), text("refreshToken"), tier())

    private fun JsonObject.tier() = text("tier")?.let { UserTier.valueOf(it) }

    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
}
