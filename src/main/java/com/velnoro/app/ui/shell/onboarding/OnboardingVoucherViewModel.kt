/*
 * Runs the onboarding path in which a supporter code is checked with billing and then redeemed,
 * either at once against an existing session or later, after the user registers or signs in.
 * redeemAccessCode validates the code and then either redeems the returned grant immediately or
 * holds it in pendingGrantToken and opens the auth form. Two collectors started in init watch the
 * auth form state and the stored session tokens, advance the step, and call confirmAccess once a
 * token appears. All asynchronous work compares its captured requestId with the shared counter
 * after suspending, so results that arrive after a newer redeem or a reset are dropped.
 */
package com.velnoro.app.ui.shell.onboarding

import com.velnoro.p3.api.billing.BillingApiException
import com.velnoro.p3.api.billing.BillingDates
import com.velnoro.p3.platform.auth.AuthSession
import com.velnoro.p3.platform.auth.AuthState
import com.velnoro.p3.platform.auth.AuthStateSource
import com.velnoro.tangle.platform.billing.BillingGateway
import com.velnoro.app.ui.auth.AuthViewModel
import com.velnoro.payments.ui.shell.membership.ContributionSheetState
import com.velnoro.payments.ui.shell.membership.SupporterCodeEntryState
import kotlinx.coroutines.CancellationException
import com.velnoro.p3.api.auth.UserTier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class OnboardingVoucherViewModel(
    private val authController: AuthViewModel,
    private val billingApi: BillingGateway,
    private val sessionStore: AuthStateSource,
    private val sessionValidator: AuthSession,
    parentScope: CoroutineScope,
) {
    /**
     * The SupervisorJob is parented to the caller's Job, so cancelling the parent also cancels
     * this scope, while one failing launch leaves its siblings running; dispose cancels only this
     * scope.
     */
    private val scope = CoroutineScope(parentScope.coroutineContext + SupervisorJob(parentScope.coroutineContext[Job]))

    private val _voucherStep = MutableStateFlow(OnboardingVoucherStep.Inactive)
    val voucherStep: StateFlow<OnboardingVoucherStep> = _voucherStep.asStateFlow()
    private val _membershipState = MutableStateFlow(SupporterCodeEntryState())
    val membershipState: StateFlow<SupporterCodeEntryState> = _membershipState.asStateFlow()
    /**
     * Generation counter, incremented by redeemAccessCode and reset; confirmAccess reads it but
     * does not bump it.
     */
    private var requestId = 0
    /**
     * Grant returned for a valid code while no session or snapshot existed; confirmAccess and
     * resumeSignIn use it, and it is cleared on confirmation or reset.
     */
    private var pendingGrantToken: String? = null
    private var lastAccessCode = ""
    /**
     * Set by beginSignIn; while it is true, confirmAccess always redeems and lets billing errors
     * surface instead of swallowing them.
     */
    private var awaitingSignIn = false
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    val isSignedIn: Boolean
        get() = authController.isSignedIn()
    private val _voucherEmail = MutableStateFlow<String?>(null)
    /** The email a code's new account waits to confirm; the supporter dialog keeps it fixed. */
    val voucherEmail: StateFlow<String?> = _voucherEmail.asStateFlow()
    /** A code entered before is held (the one a new account's sign-in waits to redeem), so a blank field may go on. */
    val hasPrefilledCode: Boolean
        get() = lastAccessCode.isNotBlank()

    init {
        scope.launch {
            // collectLatest drops an unfinished handler when a newer state arrives; both branches
            // act only while the step is Register.
            authController.state.collectLatest { state ->
                if (isSignedIn &&
                    _voucherStep.value == OnboardingVoucherStep.Register &&
                    state.loginSucceeded
                ) {
                    completeIfSubscribed()
                } else if (_voucherStep.value == OnboardingVoucherStep.Register && state.awaitingConfirmation) {
                    _voucherStep.value = OnboardingVoucherStep.AwaitingConfirmation
                    _voucherEmail.value = state.awaitingConfirmationEmail
                }
            }
        }

        scope.launch {
            val sessionAccessTokens = sessionStore.authState().map { state ->
                (state as? AuthState.ActiveSession)?.accessToken()
            }
            val grantTokens = sessionStore.snapshot().map { snapshot ->
                snapshot?.token()
            }
            // The active-session token wins over the snapshot token, and distinctUntilChanged
            // fires only on a change, for example null to a token, so an unchanged token does not
            // rerun confirmAccess.
            combine(
                sessionAccessTokens,
                grantTokens,
            ) { tokenA, tokenB ->
                tokenA ?: tokenB
            }.distinctUntilChanged().collect { token ->
                val trigger = !isSignedIn &&
                    token != null &&
                    setOf(
                        OnboardingVoucherStep.Register,
                        OnboardingVoucherStep.AwaitingConfirmation,
                    ).contains(_voucherStep.value)
                if (trigger) {
                    confirmAccess()
                }
            }
        }
    }

    fun dispose() {
        scope.cancel()
    }

    fun updateAccessCode(code: String) {
        val current = _membershipState.value
        // Edits are ignored while a check is in flight, so the submitted code cannot change under
        // it.
        if (!current.loading) {
            _membershipState.value = current.copy(
                code = code,
                error = null,
            )
        }
    }

    fun redeemAccessCode(onComplete: () -> Unit) {
        val code = _membershipState.value.code.trim()
        val current = _membershipState.value
        // A blank code does nothing unless the user is signed in; the check uses the trimmed code.
        if (current.loading || (!isSignedIn && code.isBlank())) {
            return
        }

        if (isSignedIn && code.isBlank()) {
            // The untrimmed field text is held, so hasPrefilledCode reports true only if the field
            // held something other than the empty string.
            lastAccessCode = current.code
            _membershipState.value = SupporterCodeEntryState()
            if (ContributionSheetState.visibleFlow.value) {
                completeIfSubscribed()
            } else {
                authController.open(true)
                _voucherStep.value = OnboardingVoucherStep.Register
            }
            onComplete()
            return
        }

        _membershipState.value = current.copy(loading = true, error = null)
        val requestId = ++requestId

        scope.launch {
            try {
                val availability = billingApi.checkAccessCode(code)
                if (requestId != this@OnboardingVoucherViewModel.requestId) return@launch
                val grantToken = availability.grantToken
                if (!availability.valid || grantToken.isNullOrBlank()) {
                    val message = availability.copy ?: "That code isn\u2019t valid. Check it and try again."
                    // current was captured before loading was set, so copying it both shows the
                    // error and clears loading.
                    _membershipState.value = current.copy(error = message)
                    return@launch
                }

                val activeSession = sessionStore.authState().value as? AuthState.ActiveSession
                val snapshot = sessionStore.snapshot().value
                // Without any session the grant is kept until the user has registered or signed in.
                if (activeSession == null && snapshot == null) {
                    pendingGrantToken = grantToken
                    lastAccessCode = current.code
                    awaitingSignIn = false
                    _error.value = null
                    authController.open(true, grantToken)
                    _voucherStep.value = OnboardingVoucherStep.Register
                    _membershipState.value = SupporterCodeEntryState()
                    onComplete()
                    return@launch
                }

                // Some session or snapshot exists here, so the grant is redeemed now; when there
                // is only a snapshot, refreshSession must also succeed or the failure message is
                // shown.
                val activation = billingApi.redeemGrant(grantToken)
                if (!activation.activated) {
                    throw IllegalStateException("activation_not_confirmed")
                }
                if (requestId != this@OnboardingVoucherViewModel.requestId) return@launch
                if (activeSession == null) {
                    if (!authController.refreshSession()) {
                        throw IllegalStateException("session_not_completed")
                    }
                }
                // Confirmed is set before validateSession, whose background refresh ignores its
                // own failures.
                _voucherStep.value = OnboardingVoucherStep.Confirmed
                validateSession()
                _membershipState.value = SupporterCodeEntryState()
                onComplete()
            } catch (error: Throwable) {
                // Cancellation is rethrown so scope cancellation propagates; a superseded request
                // returns without touching the UI.
                if (error is CancellationException) throw error
                if (requestId != this@OnboardingVoucherViewModel.requestId) return@launch
                val message =
                    if (error is BillingApiException) {
                        error.message ?: BillingDates.messageFor(error.errorCode())
                    } else {
                        "Couldn\u2019t redeem the code. Check your connection and try again."
                    }
                _membershipState.value = current.copy(error = message)
            }
        }
    }

    fun completeIfSubscribed() {
        // The step moves to Confirmed only for a PAID tier on an active session while signed in;
        // the Confirmed check stops showBusy from running twice.
        val subscribed = (sessionStore.authState().value as? AuthState.ActiveSession)?.tier == UserTier.PAID
        if (isSignedIn && subscribed && _voucherStep.value != OnboardingVoucherStep.Confirmed) {
            ContributionSheetState.showBusy()
            _voucherStep.value = OnboardingVoucherStep.Confirmed
        }
    }

    fun beginSignIn() {
        awaitingSignIn = true
        authController.open(true)
    }

    fun resumeSignIn() {
        // Without a held grant there is nothing to resume; outside Register the call is a no-op.
        val grantToken = pendingGrantToken ?: return
        if (_voucherStep.value == OnboardingVoucherStep.Register) {
            awaitingSignIn = false
            authController.open(false, grantToken)
        }
    }

    fun syncSession() {
        // Skipped while a confirmation is already loading; confirmAccess checks loading again once
        // launched.
        if (!_loading.value && sessionStore.authState().value is AuthState.ActiveSession) {
            scope.launch { confirmAccess() }
        }
    }

    private suspend fun confirmAccess() {
        // Concurrent runs and runs after reset are rejected; Inactive is only set by reset and the
        // initial value.
        if (_loading.value || _voucherStep.value == OnboardingVoucherStep.Inactive) return

        // Captured without incrementing, so a redeem or reset during this run makes its result
        // ignored.
        val requestId = requestId
        val grantToken = pendingGrantToken
        val wasSigningIn = awaitingSignIn

        _loading.value = true
        _error.value = null

        try {
            // A stored snapshot without an active session still has to be completed after redeeming.
            val needsSessionCompletion = sessionStore.authState().value !is AuthState.ActiveSession &&
                sessionStore.snapshot().value != null
            // refreshed is false when session completion is needed or when refresh throws; in
            // either case the grant is redeemed.
            val refreshed = !needsSessionCompletion && try {
                sessionValidator.refresh()
                true
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                false
            }
            if (requestId != this.requestId) return
            // Redeeming is skipped when the refreshed session already grants supporter access.
            if (wasSigningIn || !refreshed || !sessionValidator.hasSupporterAccess(false)) {
                // A BillingApiException is swallowed unless the run began from beginSignIn,
                // whereas a missing grant or unconfirmed activation throws IllegalStateException
                // and reaches the outer catch.
                try {
                    val token = grantToken ?: throw IllegalStateException("missing_grant")
                    val activation = billingApi.redeemGrant(token)
                    if (!activation.activated) {
                        throw IllegalStateException("activation_not_confirmed")
                    }
                } catch (error: BillingApiException) {
                    if (wasSigningIn) throw error
                }
                if (requestId != this.requestId) return
                if (needsSessionCompletion) {
                    if (!authController.refreshSession()) {
                        throw IllegalStateException("session_not_completed")
                    }
                }
                validateSession()
            }
            // Inactive is checked again because a reset during the awaits sets it, although such a
            // reset also bumps the counter.
            if (requestId == this.requestId && _voucherStep.value != OnboardingVoucherStep.Inactive) {
                pendingGrantToken = null
                _voucherStep.value = OnboardingVoucherStep.Confirmed
            }
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            if (requestId != this.requestId) return
            val message =
                if (error is BillingApiException) {
                    error.message ?: BillingDates.messageFor(error.errorCode())
                } else {
                    "Couldn\u2019t confirm supporter access. Check your connection and try again."
                }
            _error.value = message
        } finally {
            // Only the owning generation clears loading; reset clears it directly for superseded
            // runs.
            if (requestId == this.requestId) {
                _loading.value = false
            }
        }
    }

    private fun validateSession() {
        // This refresh is not awaited, and its failures are discarded.
        scope.launch {
            try {
                sessionValidator.refresh()
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
            }
        }
    }

    fun submitAccessCode() {
        val state = _membershipState.value
        // The field text wins; the held code is used only if the field is empty, and it survives
        // the reset below by being reapplied afterwards.
        val savedCode = state.code.ifEmpty { lastAccessCode }
        reset(signOut = true)
        _membershipState.value = SupporterCodeEntryState(code = savedCode)
    }

    fun reset(signOut: Boolean = false) {
        // Bumping the counter invalidates every in-flight redeem and confirmation before the state
        // is cleared.
        requestId += 1
        _loading.value = false
        _membershipState.value = SupporterCodeEntryState()
        awaitingSignIn = false
        pendingGrantToken = null
        lastAccessCode = ""
        _error.value = null
        _voucherStep.value = OnboardingVoucherStep.Inactive
        _voucherEmail.value = null
        authController.resetForm()
        // The stored session is cleared only when the auth controller reports no sign-in.
        if (!isSignedIn) {
            sessionStore.clearSession()
        }
    }
}
