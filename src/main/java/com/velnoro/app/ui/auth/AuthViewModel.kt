/*
 * Drives the sign-in and registration dialog by holding one AuthDialogState in a MutableStateFlow
 * and replacing it with an edited copy on every user action, while the UI reads it through the
 * read-only state. Submit methods validate the form, set isLoading, then launch a coroutine on the
 * injected scope that calls AuthClient and writes the outcome back. On success the tokens are
 * saved through AuthSession; an unconfirmed email is handed to EmailConfirmationCoordinator. The
 * counters requestGeneration and googleAttempt let replies from abandoned requests be discarded.
 * On a billing-gated device several entry points switch to a demo session instead of calling the
 * server.
 */
package com.velnoro.app.ui.auth

import com.velnoro.p3.api.auth.MagicLinkPollResponse
import com.velnoro.p3.api.auth.MagicLinkPollStatus
import com.velnoro.p3.api.auth.UserTier
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.logging.AppLogger
import com.velnoro.p3.platform.auth.AuthClient
import com.velnoro.p3.platform.auth.AuthSession
import com.velnoro.p3.platform.auth.AuthState
import com.velnoro.p3.platform.auth.EmailConfirmationCoordinator
import com.velnoro.p3.platform.auth.OAuthPlatform
import com.velnoro.p3.platform.auth.PasswordStrengthScorer
import com.velnoro.p3.platform.auth.isMembershipPendingToken
import com.velnoro.tangle.platform.billing.BillingGate
import com.velnoro.p3.platform.spotify.api.oauthRedirectUri
import com.velnoro.p3.platform.spotify.api.openInBrowser
import com.velnoro.p3.platform.spotify.api.startOAuthCallbackServer
import com.velnoro.p3.platform.spotify.api.stopOAuthCallbackServer
import com.velnoro.payments.ui.shell.membership.DemoMembership
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * isLoggedIn seeds membershipFlowEnabled and, with BillingGate, decides the demo path. Every
 * coroutine here, including collectors, network calls and polling, is launched on scope, so all of
 * them share its lifetime.
 */
class AuthViewModel(
    internal val accountService: AuthClient,
    private val authStateSource: AuthSession,
    private val emailConfirmationCoordinator: EmailConfirmationCoordinator,
    private val appLogger: AppLogger,
    internal val scope: CoroutineScope,
    private val preferences: PreferencesRepository,
    private val isLoggedIn: StateFlow<Boolean>,
) {
    /**
     * membershipFlowEnabled is read once from isLoggedIn.value when the view model is built; open,
     * resetForm and dismiss read it again when they rebuild the state. A missing remembered email
     * becomes a blank field.
     */
    internal val mutableState = MutableStateFlow(
        AuthDialogState(
            membershipFlowEnabled = isLoggedIn.value,
            email = preferences.lastLoginEmail().orEmpty(),
        )
    )
    /**
     * The read-only view the UI observes. Writes go only through mutableState, so each change is
     * one whole-state replacement.
     */
    val state: StateFlow<AuthDialogState> = mutableState.asStateFlow()

    /**
     * Holds the single magic-link polling coroutine. pollMagicLink cancels the previous one before
     * starting, and goTo, backToLogin and dismiss cancel it when the surface changes.
     */
    internal var pollJob: Job? = null

    @Volatile private var googleAttempt = 0
    /**
     * True from starting the callback server until a callback or error arrives, so dismiss stops
     * the server only while one was started and not yet answered.
     */
    @Volatile private var googleInFlight = false

    /**
     * The send-link or retry coroutine launched by submit or sendAgain; cancelPending cancels it.
     */
    internal var submitJob: Job? = null

    /**
     * A reply is applied only if this still equals the value its request captured. submit and
     * sendAgain pre-increment it, while submitLogin and resendConfirmation capture it without
     * incrementing. Example: a login captures 3, the dialog is reopened so cancelPending makes it
     * 4, and the late login reply is dropped because 3 ≠ 4.
     */
    internal var requestGeneration: Int = 0

    /**
     * When true, mergeLoginState treats a membership-pending token as a finished login instead of
     * asking for a membership.
     */
    private var suppressEmailHint: Boolean = false

    /**
     * Stays set until the next dismiss clears it.
     */
    fun suppressEmailHint() {
        suppressEmailHint = true
    }
    /**
     * Three collectors run for the lifetime of scope. The first two hand isLoggedIn and the
     * session state to their collector objects. The third switches the dialog to the confirmation
     * view whenever the session reports AwaitingConfirmation.
     */
    init {
        scope.launch { isLoggedIn.collect(AwaitingConfirmationCollector(this@AuthViewModel)) }
        scope.launch { authStateSource.state.collect(AuthStateCollector(this@AuthViewModel)) }
        scope.launch {
            authStateSource.state.collect { confirmationState ->
                if (mutableState.value.loginOnly) return@collect
                // Any session state other than AwaitingConfirmation is ignored.
                val submittedEmail =
                    (confirmationState as? AuthState.AwaitingConfirmation)?.email ?: return@collect
                // The reported email replaces the form's email, and both password fields are
                // emptied.
                mutableState.value = mutableState.value.copy(
                    awaitingConfirmationEmail = submittedEmail,
                    awaitingConfirmation = true,
                    email = submittedEmail,
                    password = "",
                    confirmPassword = "",
                )
            }
        }
    }

    /**
     * Mirrors the isLoggedIn flow and is distinct from the public isSignedIn(), which checks for
     * an active session. Unqualified isSignedIn in this class, without parentheses, means this
     * property.
     */
    internal val isSignedIn: Boolean get() = isLoggedIn.value

    /** Whether an account is signed in: the session is active. */
    fun isSignedIn(): Boolean = authStateSource.state.value is AuthState.ActiveSession

    /** Billing-gated device: logged in and [BillingGate] is enabled. */
    val isBillingGated: Boolean get() = isLoggedIn.value && BillingGate.isEnabled()

    /**
     * Returns false unless the device is billing-gated. Otherwise it enables DemoMembership, fills
     * a placeholder email, clears the passwords and all errors, and marks loginSucceeded. Callers
     * return at once on true, so no server request is made.
     */
    private fun tryDemoSession(): Boolean {
        if (!isBillingGated) return false
        DemoMembership.enable()
        mutableState.value = mutableState.value.copy(
            emailError = null,
            passwordError = null,
            confirmPasswordError = null,
            email = "demo@example.invalid",
            password = "",
            confirmPassword = "",
            error = null,
            loginSucceeded = true,
        )
        return true
    }

    /** Refreshes the stored session; `true` once new tokens are saved. */
    suspend fun refreshSession(): Boolean {
        // Without stored credentials there is nothing to refresh.
        val credentials = authStateSource.storedCredentials.value ?: return false
        // Only a Success outcome continues; Failure and NetworkError both yield false.
        val outcome = accountService.refresh(credentials.refreshToken)
        if (outcome !is AuthClient.Result.Success) return false
        val response = outcome.value
        // A reply without a user id keeps the stored one.
        val userId = response.userId ?: credentials.userId
        val accessToken = response.accessToken
        // A reply without a new refresh token leaves the stored session untouched and reports
        // false.
        val refreshToken = response.refreshToken ?: return false
        // Tokens and tier are written only after every required value is present.
        authStateSource.updateSession(userId, accessToken, refreshToken, response.tier)
        return true
    }

    /** Signs out an account without a membership and explains why. */
    fun onNotSupporter() {
        // The session is cleared first, then the dialog shows why. membershipNeeded is reset so
        // the membership prompt gives way to the error.
        authStateSource.clearSession()
        mutableState.value = mutableState.value.copy(
            error = "This account isn't a Tangle supporter yet. Become a supporter or redeem a code to log in.",
            membershipNeeded = false,
        )
    }

    /**
     * Shared by the password, Google and magic-link logins. A membership-pending token, unless
     * suppressEmailHint is set, keeps loginSucceeded false and raises membershipNeeded; any other
     * token marks the login done. Both branches end loading.
     */
    private fun mergeLoginState(alreadySet: AuthDialogState, accessToken: String): AuthDialogState =
        if (isMembershipPendingToken(accessToken) && !suppressEmailHint) {
            alreadySet.copy(
                isLoading = false,
                loginSucceeded = false,
                membershipNeeded = true,
            )
        } else {
            alreadySet.copy(
                isLoading = false,
                loginSucceeded = true,
            )
        }

    /**
     * Sign-in prefills the remembered email; registration starts blank.
     */
    private val initialEmailFor: (AuthDialogMode) -> String = { mode ->
        when (mode) {
            AuthDialogMode.SIGN_IN -> preferences.lastLoginEmail().orEmpty()
            AuthDialogMode.REGISTER -> ""
        }
    }

    /** Opens the dialog in a fresh form state. */
    fun open(show: Boolean, email: String? = null, isNewSignup: Boolean = false, isPaidSignUp: Boolean = false) {
        // A blank email parameter with no new-signup flag opens sign-in; anything else opens
        // registration. The parameter is stored as grantToken, not as the form email. Example:
        // open(false, "X") gives REGISTER with grantToken "X" and an empty email field.
        val startsMode = if (email.isNullOrBlank() && !isNewSignup) AuthDialogMode.SIGN_IN else AuthDialogMode.REGISTER
        // Typed input is carried over only for a paid sign-up into registration. It is read before
        // the state below is replaced.
        val registrationDraft = mutableState.value
            .takeIf { isPaidSignUp && startsMode == AuthDialogMode.REGISTER }
            ?.let { registrationDraftOf(it) }
        // Bumping the generation first makes replies from any request started before this open be
        // discarded.
        cancelPending()
        // paidSignUp takes isNewSignup; isPaidSignUp only decides whether the draft is kept.
        val newForm = AuthDialogState(
            membershipFlowEnabled = isLoggedIn.value,
            mode = startsMode,
            email = initialEmailFor(startsMode),
            loginOnly = show,
            grantToken = email,
            paidSignUp = isNewSignup,
        )
        // With no draft the fresh form is used as is.
        mutableState.value = mergeDraft(newForm, registrationDraft)
    }

    /** Keeps a register form that already holds typed input. */
    private fun registrationDraftOf(current: AuthDialogState): AuthDialogState? =
        current.takeIf {
            // Counts as a draft only in register mode with a non-blank email or any password text;
            // a whitespace-only email alone does not.
            it.mode == AuthDialogMode.REGISTER &&
                (
                    it.email.isNotBlank() ||
                        it.password.isNotEmpty() ||
                        it.confirmPassword.isNotEmpty()
                )
        }

    /** Flips Login ↔ Register in place without wiping what the user typed. */
    fun switchMode(mode: AuthDialogMode) {
        // The mode is fixed for loginOnly dialogs and for dialogs opened with a grant token.
        if (mutableState.value.loginOnly || !mutableState.value.grantToken.isNullOrBlank()) return
        val current = mutableState.value
        mutableState.value = current.copy(
            emailError = null,
            passwordError = null,
            confirmPasswordError = null,
            credentialsError = null,
            mode = mode,
            // Carry whatever was typed across the flip; a form still showing
            // the remembered email resets to this mode's own initial email.
            email = if (current.email.isNotBlank() && current.email != preferences.lastLoginEmail()) {
                current.email
            } else {
                initialEmailFor(mode)
            },
            error = null,
            successMessage = null,
            showForgotPassword = false,
        )
    }

    /**
     * Each edit clears the errors tied to that field and the general error, so stale messages
     * vanish as the user types.
     */
    fun updateEmail(value: String) {
        mutableState.value = mutableState.value.copy(emailError = null, credentialsError = null, email = value, error = null)
    }
    fun updatePassword(value: String) {
        // The strength score is recomputed on every change. The confirm error is cleared too,
        // because the match may now differ.
        mutableState.value = mutableState.value.copy(passwordError = null, confirmPasswordError = null, credentialsError = null, password = value, passwordScore = PasswordStrengthScorer.score(value), error = null)
    }
    fun updateConfirmPassword(value: String) {
        mutableState.value = mutableState.value.copy(confirmPasswordError = null, confirmPassword = value, error = null)
    }

    /** Confirm-password blur check. */
    fun setConfirmPasswordLeft(left: Boolean) {
        // Only a false argument acts: it sets confirmPasswordLeft to true once the confirm field
        // has content. Nothing here sets it back to false.
        if (!left) {
            val current = mutableState.value
            if (current.confirmPassword.isNotEmpty() && !current.confirmPasswordLeft) mutableState.value = current.copy(confirmPasswordLeft = true)
        }
    }

    /** Registration submit. */
    fun submitRegistration() {
        // The demo check runs before the loading guard, so it wins even while a request is
        // running.
        if (tryDemoSession()) return
        val current = mutableState.value
        // Repeated taps during a request are ignored.
        if (current.isLoading) return
        // withValidationErrors returns a copy with field errors filled in; if any is set, the
        // errors are shown and nothing is sent.
        val invalid = current.withValidationErrors()
        if (invalid.emailError != null || invalid.passwordError != null || invalid.confirmPasswordError != null) {
            mutableState.value = invalid
            return
        }
        // The email is remembered before the server answers, so even a failed attempt prefills the
        // next sign-in.
        preferences.saveLastLoginEmail(current.email)
        // Builds on the validated copy, so any earlier field errors are the cleared ones.
        mutableState.value = invalid.copy(
            googleLoading = false,
            isLoading = true,
            error = null,
        )
        scope.launch {
            // All arguments come from the snapshot taken at submit time, not from later edits.
            val outcome = accountService.register(current.email, current.password, current.grantToken, current.paidSignUp)
            when (outcome) {
                is AuthClient.Result.Success -> {
                    val response = outcome.value
                    val accessToken = response.accessToken
                    val refreshToken = response.refreshToken
                    // Both tokens present means the account is usable now; otherwise it was
                    // created but needs email confirmation.
                    if (!accessToken.isNullOrBlank() && !refreshToken.isNullOrBlank()) {
                        // A reply without a tier is stored as PAID.
                        authStateSource.saveSession(response.userId, current.email, accessToken, refreshToken, response.tier ?: UserTier.PAID)
                        mutableState.value = mutableState.value.copy(
                            isLoading = false,
                            loginSucceeded = true,
                        )
                    } else {
                        // The coordinator gets the credentials so it can finish the login after
                        // confirmation. Its flag is true for a paid signup or a logged-in device.
                        emailConfirmationCoordinator.start(current.email, current.password, current.paidSignUp || isSignedIn)
                        mutableState.value = mutableState.value.copy(
                            isLoading = false,
                            awaitingConfirmation = true,
                            awaitingConfirmationEmail = current.email,
                        )
                    }
                }
                is AuthClient.Result.Failure -> if (outcome.code == "email_pending_confirmation") {
                    // This failure code is handled the same way as a success without tokens.
                    emailConfirmationCoordinator.start(current.email, current.password, current.paidSignUp || isSignedIn)
                    mutableState.value = mutableState.value.copy(
                        isLoading = false,
                        awaitingConfirmation = true,
                        awaitingConfirmationEmail = current.email,
                    )
                } else {
                    // Codes are routed to fields. Example: email_taken sets emailError and
                    // showForgotPassword and leaves error null; weak_password sets passwordError;
                    // already_subscribed sets the general error and alreadySubscribed.
                    val isAlreadySubscribed = outcome.code == "already_subscribed"
                    mutableState.value = mutableState.value.copy(
                        emailError = outcome.message.takeIf { outcome.code in setOf("invalid_email", "email_taken", "code_email_mismatch") },
                        passwordError = outcome.message.takeIf { outcome.code == "weak_password" },
                        isLoading = false,
                        error = outcome.message.takeIf { outcome.code !in setOf("invalid_email", "email_taken", "code_email_mismatch", "weak_password") },
                        showForgotPassword = outcome.code == "email_taken",
                        alreadySubscribed = isAlreadySubscribed,
                    )
                }
                is AuthClient.Result.NetworkError ->
                    mutableState.value = mutableState.value.copy(
                        isLoading = false,
                        error = "Network error. Please try again.",
                    )
            }
        }
    }

    /**
     * Validates the form, then signs in with email and password. The membership flow shows
     * per-field errors and discards stale replies; the other flow shows one general message.
     */
    fun submitLogin() {
        if (tryDemoSession()) return
        val current = mutableState.value
        if (current.isLoading) return
        if (current.membershipFlowEnabled) {
            val emailError = getEmailError(current.email)
            // isBlank means a password of only spaces is rejected too.
            val passwordError = if (current.password.isBlank()) "Enter your password." else null
            if (emailError != null || passwordError != null) {
                mutableState.value = current.copy(
                    emailError = emailError,
                    passwordError = passwordError,
                    credentialsError = null,
                    error = null,
                )
                return
            }
        } else if (current.email.isBlank() || current.password.isBlank()) {
            mutableState.value = current.copy(error = "Please enter your email and password.")
            return
        }
        // As in registration, the email is remembered before the reply.
        preferences.saveLastLoginEmail(current.email)
        mutableState.value = current.copy(
            emailError = null,
            passwordError = null,
            credentialsError = null,
            googleLoading = false,
            isLoading = true,
            error = null,
        )
        // Captured without incrementing, so only cancelPending or a later submit or sendAgain
        // makes this reply stale.
        val generation = requestGeneration

        scope.launch {
            // Only the membership flow trims the email before sending.
            val outcome = accountService.login(
                if (current.membershipFlowEnabled) current.email.trim() else current.email,
                current.password,
                isSignedIn,
            )
            // The staleness check applies only in the membership flow.
            if (current.membershipFlowEnabled && generation != requestGeneration) return@launch
            when (outcome) {
                is AuthClient.Result.Success -> {
                    val response = outcome.value
                    // A missing user id or refresh token is stored as an empty string rather than
                    // failing the login.
                    authStateSource.saveSession(
                        response.userId.orEmpty(),
                        current.email,
                        response.accessToken,
                        response.refreshToken.orEmpty(),
                        response.tier,
                    )
                    // A membership-pending token yields the membership prompt instead of
                    // loginSucceeded.
                    mutableState.value = mergeLoginState(mutableState.value, response.accessToken)
                }
                is AuthClient.Result.Failure -> if (outcome.code == "email_not_confirmed") {
                    // An unconfirmed account moves to the confirmation view with the typed
                    // credentials.
                    emailConfirmationCoordinator.start(current.email, current.password, current.paidSignUp || isSignedIn)
                    mutableState.value = mutableState.value.copy(
                        isLoading = false,
                        awaitingConfirmation = true,
                        awaitingConfirmationEmail = current.email,
                    )
                } else {
                    // invalid_credentials sets credentialsError in the membership flow only, but
                    // offers Forgot password in both flows.
                    mutableState.value = mutableState.value.copy(
                        credentialsError = "Email or password is incorrect.".takeIf {
                            current.membershipFlowEnabled && outcome.code == "invalid_credentials"
                        },
                        isLoading = false,
                        error = if (current.membershipFlowEnabled) getLoginErrorMessage(outcome) else outcome.message,
                        showForgotPassword = outcome.code == "invalid_credentials",
                    )
                }
                is AuthClient.Result.NetworkError ->
                    mutableState.value = mutableState.value.copy(
                        isLoading = false,
                        error = "Couldn't connect. Check your internet connection and try again.".takeIf {
                            // The membership flow gets the longer connection message; the other
                            // flow keeps the short one.
                            current.membershipFlowEnabled
                        } ?: "Network error. Please try again.",
                    )
            }
        }
    }

    /** Resends the confirmation email; refuses while a request is in flight. */
    fun resendConfirmation() {
        // Only one resend may be in flight.
        if (mutableState.value.isLoading) return
        // The dialog's pending email is used first, then the session's; with neither, nothing is
        // sent.
        val email = mutableState.value.awaitingConfirmationEmail
            ?: (authStateSource.state.value as? AuthState.AwaitingConfirmation)?.email
            ?: return
        val generation = requestGeneration
        mutableState.value = mutableState.value.copy(isLoading = true, error = null, successMessage = null)
        scope.launch {
            val outcome = accountService.resendConfirmation(email)
            // A resend abandoned by cancelPending leaves the state alone.
            if (generation != requestGeneration) return@launch
            // Exactly one of error and successMessage is set, depending on whether the outcome was
            // a Success.
            mutableState.value = mutableState.value.copy(
                isLoading = false,
                error = "Couldn't resend the confirmation email. Try again.".takeIf { outcome !is AuthClient.Result.Success },
                successMessage = "Confirmation email resent.".takeIf { outcome is AuthClient.Result.Success },
            )
        }
    }

    /** Runs the Confirm-Now attempt and reopens the form on success. */
    fun confirmNow(onResult: (EmailConfirmationCoordinator.ConfirmNowResult) -> Unit) {
        // A second check while one runs is ignored.
        if (mutableState.value.checkingConfirmation) return
        mutableState.value = mutableState.value.copy(checkingConfirmation = true)
        scope.launch {
            val result = emailConfirmationCoordinator.confirmNow()
            // On CONFIRMED, open(true) rebuilds a loginOnly sign-in form. The flag is then cleared
            // on that new state, and onResult runs last for every result.
            if (result == EmailConfirmationCoordinator.ConfirmNowResult.CONFIRMED) open(show = true)
            mutableState.value = mutableState.value.copy(checkingConfirmation = false)
            onResult(result)
        }
    }

    /**
     * Drops the pending email confirmation and returns to a blank
     * login form.
     */
    fun resetForm() {
        // Stops the coordinator; only loginOnly survives, and the email starts blank rather than
        // remembered.
        emailConfirmationCoordinator.cancel()
        val preservedLegal = mutableState.value.loginOnly
        mutableState.value = AuthDialogState(
            membershipFlowEnabled = isLoggedIn.value,
            email = "",
            loginOnly = preservedLegal,
        )
    }

    /**
     * Sends a password-reset email for the draft email and surfaces
     * success or failure inline.
     */
    fun sendPasswordReset() {
        // Billing-gated devices go to the reset step without any request.
        if (isBillingGated) { goTo(LoginEmailStep.RESET_PASSWORD); return }
        // In the membership sign-in flow this only opens the reset step, and submit sends the
        // request from there.
        if (mutableState.value.membershipFlowEnabled && mutableState.value.mode == AuthDialogMode.SIGN_IN) {
            goTo(LoginEmailStep.RESET_PASSWORD)
            return
        }
        // Other flows send at once using the draft email, without a loading flag or generation
        // check.
        val email = mutableState.value.email
        if (email.isBlank()) {
            mutableState.value = mutableState.value.copy(error = "Please enter your email address first.")
            return
        }
        // The success message does not reveal whether the account exists.
        scope.launch {
            val outcome = accountService.requestPasswordReset(email)
            mutableState.value = if (outcome is AuthClient.Result.Success) {
                mutableState.value.copy(
                    error = null,
                    successMessage = "If an account exists, a password reset link has been sent.",
                    forgotPasswordSent = true,
                )
            } else {
                mutableState.value.copy(
                    error = outcome.withFailure("Couldn't send the reset link. Please try again."),
                    successMessage = null,
                )
            }
        }
    }

    /**
     * Sends a passwordless sign-in link for the draft email and, once sent,
     * polls until the link completes the login.
     */
    @OptIn(ExperimentalUuidApi::class)
    fun sendMagicLink() {
        // The demo check comes first, as in the other entry points.
        if (tryDemoSession()) return
        // The membership sign-in flow only opens the magic-link step, and submit sends from there.
        if (mutableState.value.membershipFlowEnabled && mutableState.value.mode == AuthDialogMode.SIGN_IN) {
            goTo(LoginEmailStep.MAGIC_LINK)
            return
        }
        val email = mutableState.value.email
        if (email.isBlank()) {
            mutableState.value = mutableState.value.copy(error = "Please enter your email address first.")
            return
        }
        // A fresh random token for each request, sent with it and later used to poll; a new send
        // never reuses an earlier token.
        val token = Uuid.random().toHexString()
        scope.launch {
            val outcome = accountService.requestMagicLink(email, token, isSignedIn)
            if (outcome !is AuthClient.Result.Success) {
                mutableState.value = mutableState.value.copy(
                    error = outcome.withFailure("Couldn't send the link. Please try again."),
                    successMessage = null,
                )
                return@launch
            }
            mutableState.value = mutableState.value.copy(
                error = null,
                successMessage = "If an account exists, a sign-in link has been sent.",
                magicLinkSent = true,
            )
            // Polling starts only after a successful send. pollMagicLink launches its own job, so
            // this coroutine ends here.
            pollMagicLink(token)
        }
    }

    /** A failed request: 4xx rejections carry the server's message,
     *  everything else keeps the generic wording. */
    private fun AuthClient.Result<*>.withFailure(generic: String): String =
        if (this is AuthClient.Result.Failure && status in 400..499 && code != "unknown") message else generic

    /** Invalidates every in-flight auth submit — called before surfaces move. */
    internal fun cancelPending() {
        // Every generation captured before this call no longer matches, so their replies are
        // dropped.
        requestGeneration++
        submitJob?.cancel()
        submitJob = null
    }

    /**
     * Refused while loading. Otherwise it abandons pending requests and polling and resets the
     * per-step flags, so the new step starts unsent.
     */
    private fun goTo(step: LoginEmailStep) {
        if (mutableState.value.isLoading) return
        cancelPending()
        pollJob?.cancel()
        mutableState.value = mutableState.value.copy(
            emailStep = step,
            emailError = null,
            passwordError = null,
            credentialsError = null,
            emailRequestSent = false,
            error = null,
            successMessage = null,
            magicLinkSent = false,
        )
    }

    /** Returns from the reset/magic-link surface to the Login step, clearing messages. */
    fun backToLogin() {
        // Unlike goTo, this is not blocked by isLoading and clears loading itself, so it can
        // abandon a running send.
        cancelPending()
        pollJob?.cancel()
        mutableState.value = mutableState.value.copy(
            emailStep = LoginEmailStep.LOGIN,
            emailError = null,
            emailRequestSent = false,
            isLoading = false,
            error = null,
            successMessage = null,
            magicLinkSent = false,
        )
    }

    /**
     * Sends the reset or magic-link request for the current step. It runs only in the membership
     * flow, off the Login step, when nothing is loading and nothing has been sent yet.
     */
    @OptIn(ExperimentalUuidApi::class)
    fun submit() {
        // Billing-gated: the magic-link step becomes a demo session, and any other step is just
        // marked sent, without a request.
        if (isBillingGated) {
            if (mutableState.value.emailStep == LoginEmailStep.MAGIC_LINK) tryDemoSession()
            else mutableState.value = mutableState.value.copy(emailRequestSent = true)
            return
        }
        val current = mutableState.value
        if (!current.membershipFlowEnabled || current.isLoading || current.emailRequestSent ||
            current.emailStep == LoginEmailStep.LOGIN
        ) {
            return
        }
        // An invalid email stops here with only that field error shown.
        getEmailError(current.email)?.let { error ->
            mutableState.value = current.copy(emailError = error, error = null)
            return
        }
        // The trimmed email is written back so the field matches what was sent.
        val email = current.email.trim()
        // Pre-incrementing makes this the newest request; anything older is now stale.
        val generation = ++requestGeneration
        mutableState.value = current.copy(
            emailError = null,
            email = email,
            isLoading = true,
            error = null,
        )
        // The magic-link step sends a sign-in link and polls for it; the reset step a reset link.
        submitJob = scope.launch { SendLinkJob(current, this@AuthViewModel, email, generation).invoke() }
    }

    /** The reset or sign-in-link step's Send again: the link goes to the email again, as a new request. */
    fun sendAgain() {
        // Unlike submit, this does not require emailRequestSent to be false, so it works after a
        // send.
        val current = mutableState.value
        if (current.isLoading || current.emailStep == LoginEmailStep.LOGIN) return
        // A new generation makes any earlier send's reply stale.
        val generation = ++requestGeneration
        mutableState.value = current.copy(isLoading = true, error = null, emailError = null)
        submitJob = scope.launch { RetryAction(this@AuthViewModel, generation, current.email.trim()).invoke() }
    }

    /** Sends the step's link to [email] as request [requestId]; a newer request drops its result. */
    internal suspend fun sendLink(requestId: Int, email: String) = SendLinkJob(mutableState.value, this, email, requestId).invoke()

    /** Kicks off Google OAuth and waits for the redirect callback to complete the flow. */
    fun startGoogleSignIn() {
        // Demo check and loading guard run before any state changes.
        if (tryDemoSession()) return
        if (mutableState.value.isLoading) return
        mutableState.value = mutableState.value.copy(
            googleLoading = true,
            isLoading = true,
            error = null,
        )
        // Numbers this attempt; a later start or a dismiss makes its handlers ignore themselves.
        val attempt = ++googleAttempt
        scope.launch {
            // The same fixed port is used to stop the server in dismiss.
            val port = GOOGLE_CALLBACK_PORT
            val redirectUri = oauthRedirectUri(OAuthPlatform.GOOGLE_SIGN_IN, port)
            val initializeOutcome = accountService.initGoogleSignIn(redirectUri, mutableState.value.grantToken, isSignedIn)
            // The server reply is dropped if another start or a dismiss happened meanwhile.
            if (attempt != googleAttempt) return@launch
            when (initializeOutcome) {
                is AuthClient.Result.Success -> {
                    val authUrl = initializeOutcome.value.authUrl
                    // Set by the callback handler, which may fire before openInBrowser is reached.
                    var callbackReceived = false
                    googleInFlight = true
                    startOAuthCallbackServer(
                        port,
                        OAuthPlatform.GOOGLE_SIGN_IN,
                        { message: String -> onGoogleError(attempt, message) },
                        { query: String ->
                            callbackReceived = true
                            // The callback is moved onto scope; the error handler runs directly
                            // where the server calls it.
                            scope.launch { onGoogleCallback(attempt, query) }
                        },
                    )
                    // The browser is only opened if the callback has not already arrived.
                    if (!callbackReceived) openInBrowser(authUrl)
                }
                is AuthClient.Result.Failure -> {
                    appLogger.warn("RegistrationDialogViewModel") {
                        "Google authentication initialization failed: ${initializeOutcome.code}"
                    }
                    // A billing-specific message takes precedence; otherwise the wording depends
                    // on the flow.
                    mutableState.value = mutableState.value.copy(
                        isLoading = false,
                        error = billingErrorMessage(initializeOutcome.code, null)
                            ?: if (mutableState.value.membershipFlowEnabled) {
                                "Couldn't log in with Google. Try again."
                            } else {
                                googleAuthErrorMessage(initializeOutcome.message)
                            },
                    )
                }
                is AuthClient.Result.NetworkError -> {
                    // Same connection wording rule as submitLogin.
                    mutableState.value = mutableState.value.copy(
                        isLoading = false,
                        error = "Couldn't connect. Check your internet connection and try again.".takeIf {
                            mutableState.value.membershipFlowEnabled
                        } ?: "Network error. Please try again.",
                    )
                }
            }
        }
    }

    private fun onGoogleCallback(attempt: Int, query: String) {
        // A callback from an abandoned attempt is ignored.
        if (attempt != googleAttempt) return
        googleInFlight = false
        val params = query.parseQueryParams()
        val errorCode = params["error"]
        // A billing error in the callback ends the attempt; periodEnd is passed along for the
        // message.
        val billingError = billingErrorMessage(errorCode, params["periodEnd"])
        if (billingError != null) {
            mutableState.value = mutableState.value.copy(
                isLoading = false,
                error = billingError,
                alreadySubscribed = errorCode == "already_subscribed",
            )
            return
        }
        val accessToken = params["accessToken"]
        val refreshToken = params["refreshToken"]
        val userId = params["userId"]
        val email = params["email"]
        // All three values are required; a missing email is stored as empty.
        if (accessToken == null || refreshToken == null || userId == null) {
            appLogger.warn("RegistrationDialogViewModel") {
                "Google authentication callback is missing required tokens or user ID"
            }
            mutableState.value = mutableState.value.copy(
                isLoading = false,
                error = "Couldn't log in with Google. Try again.".takeIf {
                    mutableState.value.membershipFlowEnabled
                } ?: googleAuthErrorMessage("missing tokens in response"),
            )
            return
        }
        // The Google session is saved without a tier argument.
        authStateSource.saveSession(userId, email.orEmpty(), accessToken, refreshToken)
        // Same membership-pending handling as the password and magic-link logins.
        mutableState.value = mergeLoginState(mutableState.value, accessToken)
    }

    private fun onGoogleError(attempt: Int, message: String) {
        // Errors from an abandoned attempt are ignored, like callbacks.
        if (attempt != googleAttempt) return
        googleInFlight = false
        appLogger.warn("RegistrationDialogViewModel") { "Google authentication failed: $message" }
        mutableState.value = mutableState.value.copy(
            isLoading = false,
            error = if (mutableState.value.membershipFlowEnabled) {
                // The membership flow checks the message for a billing error before the generic
                // text.
                billingErrorMessage(message, null) ?: "Couldn't log in with Google. Try again."
            } else {
                googleAuthErrorMessage(message)
            },
        )
    }

    /**
     * Resets the dialog after it closes while keeping loginOnly, grantToken and paidSignUp. Typed
     * register input is kept only when outcome is true.
     */
    fun dismiss(outcome: Boolean = false) {
        val retained = mutableState.value.takeIf { outcome }?.let { registrationDraftOf(it) }
        // The email hint applies only until the dialog is dismissed.
        suppressEmailHint = false
        cancelPending()
        pollJob?.cancel()
        pollJob = null
        // Drop any callback still in flight for the attempt being abandoned,
        // or a late callback would log an already-dismissed dialog back in.
        googleAttempt++
        if (googleInFlight) {
            // The server is stopped only when an attempt is still waiting for its redirect.
            googleInFlight = false
            stopOAuthCallbackServer(GOOGLE_CALLBACK_PORT, OAuthPlatform.GOOGLE_SIGN_IN)
        }
        // With a grant token the dialog reopens in registration; otherwise in sign-in.
        val newMode = when {
            mutableState.value.grantToken.isNullOrBlank() -> AuthDialogMode.SIGN_IN
            else -> AuthDialogMode.REGISTER
        }
        val newAlreadySet = initialEmailFor(newMode)
        val currentDisclosureAccepted = mutableState.value.loginOnly
        val redeemCode = mutableState.value.grantToken
        val isNewSignup = mutableState.value.paidSignUp
        // A paid signup always reopens in registration, whatever the grant token.
        val loginMode = if (mutableState.value.paidSignUp) AuthDialogMode.REGISTER else newMode
        mutableState.value = mergeDraft(
            AuthDialogState(
                membershipFlowEnabled = isLoggedIn.value,
                mode = loginMode,
                email = newAlreadySet,
                loginOnly = currentDisclosureAccepted,
                grantToken = redeemCode,
                paidSignUp = isNewSignup,
            ),
            retained,
        )
    }

    /**
     * Copies the typed fields onto a fresh state. The strength score is recomputed because the
     * fresh state does not carry it.
     */
    private fun mergeDraft(alreadySet: AuthDialogState, draft: AuthDialogState?): AuthDialogState {
        if (draft == null) return alreadySet
        val strength = PasswordStrengthScorer.score(draft.password)
        return alreadySet.copy(
            email = draft.email,
            password = draft.password,
            confirmPassword = draft.confirmPassword,
            confirmPasswordLeft = draft.confirmPasswordLeft,
            passwordScore = strength,
        )
    }

    /** Polls until the emailed link completes the login, then signs in. */
    internal fun pollMagicLink(token: String) {
        // Only one poll runs at a time; a new token replaces the old poll.
        pollJob?.cancel()
        pollJob = scope.launch {
            // At most 300 polls spaced 3000 ms apart, about 15 minutes plus request time.
            repeat(MAGIC_LINK_POLL_MAX_ATTEMPTS) {
                delay(MAGIC_LINK_POLL_INTERVAL_MS)
                // Stop once the pending state has been cleared.
                if (!mutableState.value.magicLinkSent) return@launch
                // Success hands the reply on. A Failure outside the membership flow stops
                // silently. Inside it, a 4xx other than 429 ends the poll as failed, while 429,
                // 5xx and network errors keep polling.
                when (val outcome = accountService.pollMagicLink(token)) {
                    is AuthClient.Result.Success -> if (magicLinkOutcomeReply(outcome.value)) return@launch
                    is AuthClient.Result.Failure -> if (!mutableState.value.membershipFlowEnabled) return@launch
                        else if (outcome.status in 400..499 && outcome.status != 429) {
                            magicLinkFailed()
                            return@launch
                        }
                    is AuthClient.Result.NetworkError -> { // transient transport failure; keep polling
                    }
                }
            }
            // Reached only when every attempt returned without a final answer.
            magicLinkExpired()
        }
    }

    /** Handles one poll reply; returns `true` once polling should stop. */
    private fun magicLinkOutcomeReply(response: MagicLinkPollResponse): Boolean {
        // PENDING keeps polling; any other status ends the poll.
        when (response.status) {
            MagicLinkPollStatus.PENDING -> return false
            MagicLinkPollStatus.EXPIRED -> magicLinkExpired()
            MagicLinkPollStatus.SUCCESS -> {
                val accessToken = response.accessToken
                val refreshToken = response.refreshToken.orEmpty()
                val userId = response.userId
                // Access token and user id are required; a blank refresh token is accepted only
                // when the membership is pending.
                if (accessToken.isNullOrBlank() ||
                    (refreshToken.isBlank() && !response.membershipPending) ||
                    userId.isNullOrBlank()
                ) {
                    magicLinkFailed()
                } else {
                    // The session is stored under the dialog's current email.
                    authStateSource.saveSession(userId, mutableState.value.email, accessToken, refreshToken)
                    mutableState.value = mergeLoginState(
                        mutableState.value.copy(magicLinkSent = false),
                        accessToken,
                    )
                }
            }
        }
        return true
    }

    /**
     * Does nothing outside the membership flow. Inside it, clearing emailRequestSent lets submit
     * send a new link.
     */
    private fun magicLinkFailed() {
        if (!mutableState.value.membershipFlowEnabled) return
        mutableState.value = mutableState.value.copy(
            emailRequestSent = false,
            error = "Couldn't finish logging in. Send a new link to try again.",
            magicLinkSent = false,
        )
    }

    /**
     * Like magicLinkFailed, but with the expiry message.
     */
    private fun magicLinkExpired() {
        if (!mutableState.value.membershipFlowEnabled) return
        mutableState.value = mutableState.value.copy(
            emailRequestSent = false,
            error = "This login link has expired. Send a new link to try again.",
            magicLinkSent = false,
        )
    }

    companion object {
        /**
         * Shared by startGoogleSignIn and dismiss, so the server that was started is the one that
         * gets stopped.
         */
        private const val GOOGLE_CALLBACK_PORT = 8891
        /**
         * Together with the interval below, this caps polling at about 15 minutes.
         */
        private const val MAGIC_LINK_POLL_MAX_ATTEMPTS = 300
        private const val MAGIC_LINK_POLL_INTERVAL_MS = 3000L
    }
}

/** The sign-in dialog's view model as the settings and the onboarding name it. */
typealias AuthController = AuthViewModel

/** The email confirmation as the settings' account page names it. */
typealias EmailVerificationController = EmailConfirmationCoordinator
