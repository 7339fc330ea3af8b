/*
 * Assembles the sidebar's account components from the settings view model and exposes a footer
 * state, a login-sheet visibility flag and session lookups. The auth, onboarding and
 * membership-prompt helpers are built only when settings supply what each needs, so each may be
 * null. The footer state combines the auth client's state with the live user tier, and falls back
 * to fixed signed-out and null-tier flows when settings lack them. open and closeLogin change the
 * sheet flag together with the auth component.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.api.auth.UserTier
import com.velnoro.p3.domain.billing.BillingPolicy
import com.velnoro.p3.domain.sync.collection.CollectionProgressSource
import com.velnoro.app.ui.auth.AuthViewModel
import com.velnoro.app.ui.shell.library.LibraryStateController
import com.velnoro.app.ui.shell.onboarding.OnboardingVoucherViewModel
import com.velnoro.dedupe.ui.screens.settings.SettingsViewModel
import com.velnoro.payments.ui.shell.membership.MembershipViewModel
import com.velnoro.payments.ui.shell.membership.SupporterDialogViewModel
import com.velnoro.p3.platform.auth.AuthCallbacks
import com.velnoro.p3.platform.auth.AuthState
import com.velnoro.tangle.platform.billing.BillingEventSource
import com.velnoro.tangle.platform.billing.BillingEvents
import com.velnoro.tangle.platform.billing.BillingGateway
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class SidebarViewModel internal constructor(
    private val settings: SettingsViewModel,
    scope: CoroutineScope,
    internal val library: LibraryStateController,
    val collectionSync: CollectionProgressSource,
    billingService: BillingGateway,
    billingEvents: BillingEvents,
    billingPolicy: BillingPolicy,
    val billing: BillingEventSource,
    authCallbacks: AuthCallbacks?,
) {
    val membership = SupporterDialogViewModel()
    val auth: AuthViewModel? = settings.createAuthComponent(scope)
    /**
     * Onboarding needs the auth component plus both the auth client and the auth state from
     * settings, and it stays null if any of them is missing.
     */
    val onboarding: OnboardingVoucherViewModel? = auth?.let { auth ->
        val authSession = settings.authClient
        val authState = settings.authState
        if (authSession != null && authState != null) {
            OnboardingVoucherViewModel(auth, billingService, authSession, authState, scope)
        } else {
            null
        }
    }
    /**
     * This is built whenever an auth client exists, even if auth is null; in that case its sign-in
     * and demo-mode checks both return false.
     */
    val membershipPrompt: MembershipViewModel? = settings.authClient?.let { authProvider ->
        MembershipViewModel(
            billingGateway = billingEvents,
            subscriptionRepository = billingService,
            authSource = authProvider,
            tierSource = settings.authState,
            signInCheck = { auth?.refreshSession() ?: false },
            returnStatusSink = billingPolicy,
            scope = scope,
            authSession = authCallbacks,
            demoModeCheck = { auth?.isBillingGated ?: false },
            retryHandler = billing,
        )
    }

    /**
     * Without an auth client, the footer sees a constant signed-out state.
     */
    private val authState: StateFlow<AuthState> =
        settings.authClient?.state ?: MutableStateFlow(AuthState.SignedOutState)

    /**
     * A null tier makes the footer and unpaidAccount fall back to the session's own tier.
     */
    private val userTier: StateFlow<UserTier?> =
        settings.authState?.tier ?: MutableStateFlow(null)

    /**
     * Eager sharing with an initial value computed from the current flows keeps uiState.value
     * correct before any collector subscribes.
     */
    val uiState: StateFlow<AccountFooterUi> = combine(authState, userTier) { state, tier ->
        resolveSidebarAccountFooter(state, tier)
    }.stateIn(scope, SharingStarted.Eagerly, resolveSidebarAccountFooter(authState.value, userTier.value))

    /**
     * Only open and closeLogin change this flag; callers see the read-only sheetVisible.
     */
    private val mutableSheetVisible = MutableStateFlow(false)
    val sheetVisible: StateFlow<Boolean> = mutableSheetVisible.asStateFlow()

    fun open() {
        auth?.open(show = true)
        mutableSheetVisible.value = true
    }

    /**
     * By default, closing also clears the auth client's session; passing keepSession = true hides
     * the sheet and leaves the user signed in.
     */
    fun closeLogin(keepSession: Boolean = false) {
        mutableSheetVisible.value = false
        auth?.dismiss()
        membership.reset()
        if (!keepSession) {
            settings.authClient?.clearSession()
        }
    }

    /**
     * This reads the auth client's flow directly rather than the fallback flow, so it is null when
     * there is no client or no active session.
     */
    val accessToken: String? get() {
        val authProvider = settings.authClient
        return (authProvider?.state?.value as? AuthState.ActiveSession)?.accessToken()
    }

    /** Active session whose tier (live tier if known, else the session's own) is not PAID. */
    val unpaidAccount: AuthState.ActiveSession? get() {
        // For example, if the session's own tier is PAID but the live tier holds another value,
        // the live tier wins and the session is returned.
        val state = authState.value as? AuthState.ActiveSession ?: return null
        val tier = userTier.value ?: state.tier
        return if (tier != UserTier.PAID) state else null
    }
}
