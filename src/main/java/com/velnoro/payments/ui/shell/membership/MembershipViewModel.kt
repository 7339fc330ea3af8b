/*
 * Drives a contribution checkout through `MembershipState`: `startContribution` asks the gateway
 * for a checkout URL and moves the state from `Idle` to `Opening`, then to `InBrowser` or
 * `Failed`. While in `InBrowser`, `startPolling` runs one job that watches return statuses, auth
 * events and tier changes, and also checks the subscription every few seconds. A check that finds
 * an active status calls `refreshSession`, which sets `Activated` and cancels that job.
 * `mutableState` and `pollJob` are shared by every path, and `reset` or `showError` cancels the
 * job.
 */
package com.velnoro.payments.ui.shell.membership

import com.velnoro.p3.api.auth.UserTier
import com.velnoro.p3.api.billing.SubscriptionStatus
import com.velnoro.p3.domain.billing.BillingPolicy
import com.velnoro.p3.domain.billing.SupporterReturnStatus
import com.velnoro.p3.platform.auth.AuthCallbacks
import com.velnoro.p3.platform.auth.AuthEvent
import com.velnoro.p3.platform.auth.AuthSession
import com.velnoro.p3.platform.auth.AuthState
import com.velnoro.p3.platform.auth.AuthStateSource
import com.velnoro.tangle.platform.billing.BillingEvent
import com.velnoro.tangle.platform.billing.BillingEventSource
import com.velnoro.tangle.platform.billing.BillingEvents
import com.velnoro.tangle.platform.billing.BillingGateway
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource

/**
 * Orchestrates contribution checkout state: creates the checkout, then polls the
 * subscription status while checkout is open in the browser.
 */
class MembershipViewModel(
    private val billingGateway: BillingEvents,
    private val subscriptionRepository: BillingGateway,
    private val authSource: AuthStateSource,
    private val tierSource: AuthSession?,
    private val signInCheck: suspend () -> Boolean,
    private val returnStatusSink: BillingPolicy,
    private val scope: CoroutineScope,
    private val authSession: AuthCallbacks?,
    private val demoModeCheck: () -> Boolean,
    private val retryHandler: BillingEventSource?,
) {
    
    private val mutableState = MutableStateFlow<MembershipState>(MembershipState.Idle)
    val state: StateFlow<MembershipState> = mutableState.asStateFlow()

    private var pollJob: Job? = null

    /**
     * Starts eagerly with null. Outside demo mode, an active session or pending account with no
     * email yields "" rather than null, so null means neither exists.
     */
    val emailAddress = combine(
        authSource.authState,
        authSource.pendingAccount,
        ContributionSheetState.visibleFlow,
    ) { authState, returnStatus, visible ->
        val active = authState as? AuthState.ActiveSession
        if (demoModeCheck()) {
            // In demo mode only, a visible sheet with no known email falls back to a placeholder
            // address.
            active?.email ?: returnStatus?.email ?: if (visible) "demo@example.invalid" else null
        } else {
            active?.let { it.email ?: "" } ?: returnStatus?.let { it.email ?: "" }
        }
    }.stateIn(scope, SharingStarted.Eagerly, null)

    fun startContribution(choice: SupporterChoice) {
        // Blocks a second checkout while one is opening or open, but allows a retry from `Failed`,
        // `Activated` or `Idle`.
        if (state.value == MembershipState.Opening || state.value is MembershipState.InBrowser) return
        mutableState.value = MembershipState.Opening

        scope.launch {
            when (val result = billingGateway.createCheckout(choice.toContributionRequest(), demoModeCheck())) {
                is BillingEvent.Redirect -> {
                    mutableState.value = MembershipState.InBrowser(result.url)
                    startPolling()
                }
                is BillingEvent.Failure -> {
                    mutableState.value = MembershipState.Failed(result.message)
                }
                BillingEvent.AmountUnavailable -> {
                    mutableState.value = MembershipState.Failed(
                        "That amount isn’t available any more. Change the amount to continue.",
                    )
                    // Along with the failure message, asks `retryHandler`, when present, to
                    // refresh.
                    retryHandler?.refresh(true)
                }
            }
        }
    }

    /**
     * Calls the callback with the checkout URL only while in `InBrowser`; in any other state it
     * does nothing.
     */
    fun withResult(function: (String) -> Unit) {
        val states = state.value
        if (states is MembershipState.InBrowser) {
            function(states.url)
        }
    }

    fun reset() {
        // Cancelling `pollJob` also cancels the collectors launched inside it.
        pollJob?.cancel()
        pollJob = null
        mutableState.value = MembershipState.Idle
    }

    private fun startPolling() {
        // Cancels any earlier job so only one poll job runs at a time.
        pollJob?.cancel()
        pollJob = scope.launch {
            launch {
                // Each non-null status is consumed before it is handled.
                returnStatusSink.returnStatus.filterNotNull().collect { status ->
                    returnStatusSink.consume(status)
                    handleReturnStatus(status)
                }
            }

            // The auth session is used only outside demo mode, and the finally block stops it when
            // the poll job is cancelled.
            if (authSession != null && !demoModeCheck()) {
                val session = authSession
                session.start()
                launch {
                    try {
                        session.events.collect { event ->
                            if (event is AuthEvent.Success && event.tier == UserTier.PAID) {
                                checkSubscriptionStatus()
                            }
                        }
                    } finally {
                        session.stop()
                    }
                }
            }

            launch {
                if (tierSource != null && !demoModeCheck()) {
                    // If `tier` is null, nothing is collected and this child finishes at once.
                    tierSource.tier?.collect { tier ->
                        if (tier == UserTier.PAID &&
                            authSource.authState.value is AuthState.ActiveSession
                        ) {
                            refreshSession()
                        }
                    }
                }
            }

            // With a 3 s interval and a 20 min timeout, the loop runs at most about 400 checks,
            // the first one 3 s after start. Returning ends only this loop; the child collectors
            // keep running until they finish or the job is cancelled.
            val timeoutMark = TimeSource.Monotonic.markNow()
            while (timeoutMark.elapsedNow() < sessionTimeout) {
                delay(pollInterval)
                if (checkSubscriptionStatus()) return@launch
            }
        }
    }

    private suspend fun handleReturnStatus(status: SupporterReturnStatus) {
        // Statuses that arrive after the state has left `InBrowser` are ignored.
        val st = state.value as? MembershipState.InBrowser ?: return
        when (status) {
            SupporterReturnStatus.CANCELED -> {
                showError("Checkout canceled. No payment was taken.")
            }
            SupporterReturnStatus.FAILED -> {
                showError("Your payment didn’t go through. No payment was taken. Try again.")
            }
            SupporterReturnStatus.SUCCESS,
            SupporterReturnStatus.PENDING,
            -> {
                // Marks the checkout as confirming, then checks the subscription right away
                // instead of waiting for the next poll.
                mutableState.value = st.copy(confirming = true)
                checkSubscriptionStatus()
            }
        }
    }

    // Returns true when polling can stop.
    private suspend fun checkSubscriptionStatus(): Boolean {
        // Returning true once the state is no longer `InBrowser` stops the poll loop after a
        // failure, reset or activation.
        if (state.value !is MembershipState.InBrowser) return true
        try {
            val status = if (demoModeCheck()) {
                subscriptionRepository.demoSubscription().status
            } else {
                subscriptionRepository.fetchSubscription(false).status
            }
            // `PAST_DUE` and `CANCEL_AT_PERIOD_END` also count as active here.
            if (status !in activeStatuses) return false
        } catch (e: Throwable) {
            // Cancellation is rethrown so the job can still be cancelled; any other error counts
            // as "not active yet" and polling goes on.
            if (e is kotlinx.coroutines.CancellationException) throw e
            return false
        }
        refreshSession()
        return true
    }

    private suspend fun refreshSession() {
        // Guards against a second activation from the tier or auth collectors.
        if (state.value !is MembershipState.InBrowser) return
        if (demoModeCheck()) {
            // Demo mode activates at once, with no sign-in or tier refresh.
            ContributionSheetState.showBusy()
            mutableState.value = MembershipState.Activated
            pollJob?.cancel()
            return
        }
        // With no active session but a pending account, sign-in must succeed first. If it fails,
        // the state stays `InBrowser` with confirming set, yet `checkSubscriptionStatus` still
        // returns true and the loop ends.
        if (authSource.authState.value !is AuthState.ActiveSession &&
            authSource.pendingAccount.value != null
        ) {
            val signedIn = signInCheck()
            if (!signedIn) {
                val st = state.value as? MembershipState.InBrowser
                if (st != null) {
                    mutableState.value = st.copy(confirming = true)
                }
                return
            }
        }
        mutableState.value = MembershipState.Activated
        // This may cancel the job that is running this very call, so the tier refresh is launched
        // on `scope` and not inside `pollJob`.
        pollJob?.cancel()
        scope.launch {
            // Tier refresh errors are dropped, except cancellation.
            try { tierSource?.refreshTier() } catch (e: Throwable) {
                if (e is kotlinx.coroutines.CancellationException) throw e
            }
        }
    }

    private fun showError(message: String) {
        // Stops polling before showing the error, so a later poll cannot overwrite `Failed`.
        pollJob?.cancel()
        mutableState.value = MembershipState.Failed(message)
    }

    companion object {
        private val pollInterval = 3.seconds
        private val sessionTimeout = 20.minutes
        /**
         * Subscription statuses treated as a successful contribution.
         */
        private val activeStatuses = setOf(
            SubscriptionStatus.ACTIVE,
            SubscriptionStatus.TRIALING,
            SubscriptionStatus.PAST_DUE,
            SubscriptionStatus.CANCEL_AT_PERIOD_END,
        )
    }
}
