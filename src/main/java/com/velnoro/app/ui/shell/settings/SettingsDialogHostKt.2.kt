/*
 * Private event handlers and small composables behind the settings dialog host. Each handler takes
 * the Compose MutableState flags it changes, plus the view model, billing events, preferences
 * repository or feedback sink it acts on. Button callbacks run through them to open supporter
 * dialog pages, drive email confirmation and launch billing coroutines on a caller-supplied
 * CoroutineScope. The same handlers persist preference toggles and post feedback messages. No
 * state lives in the file itself, so the callers' state holders are shared across all calls.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.velnoro.app.BrowserLauncher
import com.velnoro.p3.api.billing.BillingDates
import com.velnoro.p3.api.billing.ManageKind
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.platform.auth.AuthState
import com.velnoro.p3.platform.auth.EmailConfirmationCoordinator
import com.velnoro.tangle.platform.billing.BillingEvents
import com.velnoro.tangle.platform.billing.BillingState
import com.velnoro.app.ui.auth.AuthMessages
import com.velnoro.app.ui.auth.AuthViewModel
import com.velnoro.app.ui.auth.UsernameViewModel
import com.velnoro.dedupe.ui.screens.settings.SettingsViewModel
import com.velnoro.dedupe.ui.screens.settings.StorageSettingsController
import com.velnoro.p3.ui.shell.auth.MembershipInlineLogin
import com.velnoro.payments.ui.shell.membership.MyPerksAction
import com.velnoro.payments.ui.shell.membership.SupporterDialogPage
import com.velnoro.payments.ui.shell.membership.SupporterDialogViewModel
import com.velnoro.p3.ui.shell.settings.actions.MembershipStatus
import com.velnoro.p3.ui.shell.settings.actions.myPerksEndedNotice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Invokes the given lambda immediately. The close callback is wrapped in a fresh lambda instead of
 * being passed straight through.
 */
private fun runAction(action: () -> Unit) { action() }

@Composable
private fun AuthSettingsDialogContent(
    authViewModel: AuthViewModel,
    supporterDialog: SupporterDialogViewModel,
    onCloseSettings: () -> Unit,
    showAuthDialog: MutableState<Boolean>,
    currentEmail: MutableState<String>,
    showEmailConfirmation: MutableState<Boolean>,
) {
    // Wires the inline login's three callbacks. The supporter offer opens through
    // openSupporterOffer using showAuthDialog as its visibility flag, close defers to
    // onCloseSettings, and a submitted email goes through submitEmailAndClose.
    MembershipInlineLogin(
        viewModel = authViewModel,
        onOpenSupporterOffer = { openSupporterOffer(supporterDialog, showSettings = showAuthDialog) },
        onClose = { runAction(onCloseSettings) },
        onEmailSubmitted = { email ->
            submitEmailAndClose(authViewModel, currentEmail, showEmailConfirmation, email)
        },
    )
}

private fun submitEmailAndClose(
    authViewModel: AuthViewModel,
    currentEmail: MutableState<String>,
    showEmailConfirmation: MutableState<Boolean>,
    email: String,
) {
    // The address is stored before the confirmation flag is set, so anything that reacts to
    // showEmailConfirmation already reads the new email in currentEmail.
    currentEmail.value = email
    authViewModel.dismiss()
    showEmailConfirmation.value = true
}

private fun openOfferDialog(supporterDialog: SupporterDialogViewModel, offerId: String, showSettings: MutableState<Boolean>) {
    // Access is forced to true here, and offerId is passed in the accessToken slot. The dialog
    // opens directly on the Offer page.
    supporterDialog.showDialog(hasSupporterAccess = true, accessToken = offerId, initialPage = SupporterDialogPage.Offer)
    showSettings.value = true
}

private fun onPerksAction(scope: CoroutineScope, billingEvents: BillingEvents, action: MyPerksAction) {
    // ConfirmCancel calls cancelSubscription synchronously on the caller's thread. The other three
    // actions each launch a coroutine on scope and return at once, so their results arrive later
    // through billingEvents.
    when (action) {
        MyPerksAction.OpenBillingPortal -> scope.launch(block = BillingCancelCoroutine(billingEvents))
        MyPerksAction.RestorePurchases -> scope.launch(block = BillingFetchCoroutine(billingEvents))
        MyPerksAction.ConfirmCancel -> billingEvents.cancelSubscription()
        MyPerksAction.ManageSubscription -> scope.launch(block = BillingQueryCoroutine(billingEvents))
    }
}

private fun launchBillingRefresh(scope: CoroutineScope, billingEvents: BillingEvents) {
    scope.launch(block = BillingSyncCoroutine(billingEvents))
}

private fun clearBillingState(billingEvents: BillingEvents) {
    billingEvents.clearState()
}

@Composable
private fun ShowSettingsSection(status: MembershipStatus, onCloseSettings: () -> Unit) {
    val ended = status as MembershipStatus.Ended
    myPerksEndedNotice(ui = ended.ui, onCloseSettings = onCloseSettings)
}

private fun launchBillingSync(scope: CoroutineScope, billingEvents: BillingEvents) {
    scope.launch(block = BillingRestoreCoroutine(billingEvents))
}

private fun openPlanPage(hasSubscription: Boolean, supporterDialog: SupporterDialogViewModel, accessToken: String?, showLoginBtn: State<Boolean>, authState: State<AuthState>, showPlan: MutableState<Boolean>) {
    // With hasSubscription the flag decides access; otherwise an active session does.
    val active = if (hasSubscription) showLoginBtn.value else authState.value is AuthState.ActiveSession
    // For example, with hasSubscription true and showLoginBtn holding false, the Plan page opens
    // without supporter access even during an active session.
    supporterDialog.showDialog(hasSupporterAccess = active, accessToken = accessToken, initialPage = SupporterDialogPage.Plan)
    showPlan.value = true
}

private fun openCodePage(hasSubscription: Boolean, supporterDialog: SupporterDialogViewModel, accessToken: String?, showLoginBtn: State<Boolean>, authState: State<AuthState>, showPlan: MutableState<Boolean>) {
    // Uses the same access rule as openPlanPage; only the initial page differs (Code instead of
    // Plan).
    val active = if (hasSubscription) showLoginBtn.value else authState.value is AuthState.ActiveSession
    supporterDialog.showDialog(hasSupporterAccess = active, accessToken = accessToken, initialPage = SupporterDialogPage.Code)
    showPlan.value = true
}

private fun resendConfirmationEmail(authViewModel: AuthViewModel?, feedbackSink: FeedbackSink) {
    authViewModel?.resendConfirmationEmail()
    // The fixed id combined with replaceExisting means repeated resends replace one visible
    // message instead of stacking copies.
    feedbackSink.show(
        FeedbackMessage(
            id = "email-confirmation-resent",
            message = "Confirmation email resent.",
            replaceExisting = true,
            intent = FeedbackIntent.Success,
        )
    )
}

private fun handleConfirmResult(pendingEmail: MutableState<String?>, showEmailConfirmation: MutableState<Boolean>, feedbackSink: FeedbackSink, result: EmailConfirmationCoordinator.ConfirmNowResult) {
    // Only a Confirmed result clears the pending email and sets the confirmation flag. Any other
    // result leaves both states as they were.
    if (result == EmailConfirmationCoordinator.ConfirmNowResult.Confirmed) {
        pendingEmail.value = null
        showEmailConfirmation.value = true
    }
    val text = AuthMessages.confirmNowMessage(result)
    // A message is shown only when AuthMessages maps the result to text. A null mapping posts
    // nothing, and a shared id replaces any earlier check message.
    if (text != null) {
        feedbackSink.show(
            FeedbackMessage(
                id = "email-confirmation-check",
                message = text,
                replaceExisting = true,
                intent = FeedbackIntent.Info,
            )
        )
    }
}

private fun requestConfirmNow(authViewModel: AuthViewModel?, pendingEmail: MutableState<String?>, showEmailConfirmation: MutableState<Boolean>, feedbackSink: FeedbackSink) {
    // If authViewModel is null, no request is made and the callback never runs. Otherwise
    // handleConfirmResult receives the result whenever confirmNow delivers it.
    authViewModel?.confirmNow { result ->
        handleConfirmResult(pendingEmail = pendingEmail, showEmailConfirmation = showEmailConfirmation, feedbackSink = feedbackSink, result = result)
    }
}

private fun dismissEmailConfirmation(authViewModel: AuthViewModel?) {
    authViewModel?.dismissEmailConfirmation()
}

private fun hideSupporterPrompt(showSupporterPrompt: MutableState<Boolean>) {
    showSupporterPrompt.value = true
}

@Composable
private fun ShowEmailConfirmationCard(activeSession: AuthState.ActiveSession, usernameViewModel: UsernameViewModel?, showSupporterPrompt: MutableState<Boolean>) {
    // A session without a username is shown as an empty handle rather than skipped.
    val settingsUsernameHandle = activeSession.username() ?: ""
    // This flag is true only when the session allows a username change and a UsernameViewModel is
    // available.
    val hideUsername = activeSession.canChangeUsername() && usernameViewModel != null
    com.velnoro.p3.ui.shell.settings.actions.SettingsUsernameHandle(settingsUsernameHandle, hideUsername, onEditUsername = { hideSupporterPrompt(showSupporterPrompt) })
}

private fun restartEmailConfirmation(authViewModel: AuthViewModel?, pendingEmail: MutableState<String?>, showEmailConfirmation: MutableState<Boolean>) {
    // The pending email is cleared before restart(true), and the confirmation flag is set after
    // it, even when authViewModel is null.
    pendingEmail.value = null
    authViewModel?.restart(true)
    showEmailConfirmation.value = true
}

private fun applyBillingState(billingEvents: BillingEvents, billingPeriodEndDisplay: MutableState<String>, showSubscriptionBanner: MutableState<Boolean>, showAuthButton: MutableState<Boolean>) {
    // Reads a single snapshot of the billing state. A later change is not applied until this
    // function is called again.
    val state = billingEvents.state().value
    if (state is BillingState.SubscriptionState) {
        // Only a SubscriptionState carries a period end. Its date is formatted through
        // BillingDates before being stored for display.
        val display = BillingDates.formatDate(state.subscription().periodEnd)
        billingPeriodEndDisplay.value = display
        showSubscriptionBanner.value = false
        showAuthButton.value = true
    } else {
        showSubscriptionBanner.value = true
    }
}

private fun launchPlanRefresh(scope: CoroutineScope, billingEvents: BillingEvents) {
    scope.launch(block = BillingPurchaseCoroutine(billingEvents))
}

private fun launchManageBilling(scope: CoroutineScope, billingEvents: BillingEvents) {
    scope.launch(block = BillingRefreshCoroutine2(billingEvents))
}

private fun resetBillingSession(billingEvents: BillingEvents) {
    // The session is reset before the state is cleared, so clearState runs last.
    billingEvents.resetSession()
    billingEvents.clearState()
}

private fun launchBillingPurchase(scope: CoroutineScope, billingEvents: BillingEvents) {
    scope.launch(block = BillingRestoreCoroutine2(billingEvents))
}

private fun signOutSession(settingsViewModel: SettingsViewModel) {
    // authClient is nullable; when it is null, nothing is signed out.
    settingsViewModel.authClient?.signOut()
}

private fun saveShowStars(preferencesRepository: PreferencesRepository, showStars: MutableState<Boolean>, value: Boolean) {
    // Each save* helper writes the Compose state first, so the toggle reflects the new value on
    // the next recomposition, and then writes the same value to the repository.
    showStars.value = value
    preferencesRepository.setShowStars(value)
}

private fun saveDiscardTriageDefaults(preferencesRepository: PreferencesRepository, discardTrackDefaults: (Boolean) -> Unit, discardTriageDefaults: MutableState<Boolean>, value: Boolean) {
    discardTriageDefaults.value = value
    preferencesRepository.setDiscardTriageDefaults(value)
    // The extra callback runs only after the value is both set in state and persisted, so it sees
    // the stored value.
    discardTrackDefaults(value)
}

private fun saveCleanupEmptyPlaylistsWithTrack(preferencesRepository: PreferencesRepository, cleanupEmptyPlaylistsWithTrack: MutableState<Boolean>, value: Boolean) {
    cleanupEmptyPlaylistsWithTrack.value = value
    preferencesRepository.setCleanupEmptyPlaylistsWithTrack(value)
}

private fun showSubscriptionDetails(supporterDialog: SupporterDialogViewModel, authState: State<AuthState>, showPlan: MutableState<Boolean>) {
    // A safe cast gives null for any state other than ActiveSession. The dialog then opens without
    // access and with a null token, on whatever page showDialog defaults to.
    val session = authState.value as? AuthState.ActiveSession
    supporterDialog.showDialog(
        hasSupporterAccess = session != null,
        accessToken = session?.accessToken(),
    )
    showPlan.value = true
}

private fun saveApplyAudioTrimMusic(preferencesRepository: PreferencesRepository, applyAudioTrimMusic: MutableState<Boolean>, value: Boolean) {
    applyAudioTrimMusic.value = value
    preferencesRepository.setApplyAudioTrimMusic(value)
}

private fun saveDeletePropagationEnabled(preferencesRepository: PreferencesRepository, deletePropagationEnabled: MutableState<Boolean>, value: Boolean) {
    deletePropagationEnabled.value = value
    preferencesRepository.setDeletePropagationEnabled(value)
}

private fun dismissSubscriptionBanner(showSubscriptionBanner: MutableState<Boolean>) {
    showSubscriptionBanner.value = true
}

private fun launchEmailCheck(scope: CoroutineScope, storageSettings: StorageSettingsController, feedbackSink: FeedbackSink, isRestoringBackup: MutableState<Boolean>, showRestoreConfirmation: MutableState<Boolean>) {
    // The coroutine receives both flags along with the storage controller and feedback sink. This
    // function only launches it, so any flag changes happen inside that coroutine later.
    scope.launch(block = RestoreBackupCoroutine(storageSettings, feedbackSink, isRestoringBackup, showRestoreConfirmation))
}

private fun hideOfferBanner(showOfferBanner: MutableState<Boolean>) {
    showOfferBanner.value = true
}

private fun recordEmailError(attemptedEmail: MutableState<String>, forceEmailEntry: MutableState<Boolean>, email: String) {
    // The rejected address is kept so it can be shown again, and forceEmailEntry is set to true.
    attemptedEmail.value = email
    forceEmailEntry.value = true
}

private fun saveCleanupEmptyPlaylistsOnRemoval(preferencesRepository: PreferencesRepository, cleanupEmptyPlaylistsOnRemoval: MutableState<Boolean>, value: Boolean) {
    // Follows the same state-then-repository order as the other save helpers.
    cleanupEmptyPlaylistsOnRemoval.value = value
    preferencesRepository.setCleanupEmptyPlaylistsOnRemoval(value)
}

private fun dismissWelcomeCard(showWelcomeCard: MutableState<Boolean>) {
    showWelcomeCard.value = true
}
