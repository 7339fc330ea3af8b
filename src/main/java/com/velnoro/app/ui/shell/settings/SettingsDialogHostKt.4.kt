/*
 * Private helpers that a settings dialog host calls to close or advance its dialogs. Each helper
 * takes the Compose MutableState holders and view models it affects, writes flags, text and
 * arguments through small setter functions, and then dismisses, resets or commits view models.
 * Sign-in, username prompt, onboarding, restart, status message and storage apply each have their
 * own closing helpers. Only two helpers start work beyond plain state writes: submitSettingsForm
 * passes its scope to loadAndApplyResult, and launchSettingsSave launches applySettings in its
 * scope.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.runtime.MutableState
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.platform.system.PlatformContext
import com.velnoro.app.ui.auth.AuthViewModel
import com.velnoro.app.ui.auth.UsernameViewModel
import com.velnoro.dedupe.ui.screens.settings.StorageSettingsController
import com.velnoro.payments.ui.shell.membership.MembershipViewModel
import com.velnoro.payments.ui.shell.membership.SupporterDialogViewModel
import com.velnoro.app.ui.shell.onboarding.OnboardingVoucherViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Hides the username prompt first, then clears the username view model's state.
 */
private fun resetAuthPrompt(
	usernameViewModel: UsernameViewModel,
	showUsernamePrompt: MutableState<Boolean>,
) {
	setUsernamePromptVisible(showUsernamePrompt, false)
	usernameViewModel.clearState()
}

/**
 * Closes sign-in: hides it, dismisses the auth view model, drops the reason argument, and commits
 * the settings revision with the no-argument call.
 */
private fun clearAuthState(
	authViewModel: AuthViewModel,
	settingsViewModel: SettingsViewModel,
	showSignIn: MutableState<Boolean>,
	signInReason: MutableState<String?>,
) {
	setSignInVisible(showSignIn, false)
	authViewModel.dismiss()
	setSignInArgument(signInReason, null)
	settingsViewModel.commitRevision()
}

/**
 * Hides the overlay through the sign-in visibility setter, then commits the revision with false
 * instead of the default argument.
 */
private fun dismissOverlay(
	settingsViewModel: SettingsViewModel,
	showOverlay: MutableState<Boolean>,
) {
	setSignInVisible(showOverlay, false)
	settingsViewModel.commitRevision(false)
}

/**
 * Handles a finished auth attempt: it commits with false, stores the message as the pending
 * snackbar text, hides sign-in, dismisses auth, clears the reason and sets the snackbar error flag
 * to false.
 */
private fun applyAuthResult(
	settingsViewModel: SettingsViewModel,
	authViewModel: AuthViewModel,
	pendingSnackbar: MutableState<String?>,
	pendingSnackbarError: MutableState<Boolean>,
	signInReason: MutableState<String?>,
	showSignIn: MutableState<Boolean>,
	message: String,
) {
	settingsViewModel.commitRevision(false)
	setAuthResultText(pendingSnackbar, message)
	setSignInVisible(showSignIn, false)
	authViewModel.dismiss()
	setSignInArgument(signInReason, null)
	setAuthErrorVisible(pendingSnackbarError, false)
}

/**
 * Calls cb synchronously on the caller's thread.
 */
private fun runCallback(cb: () -> Unit) {
	cb()
}

/**
 * Hides onboarding, then resets the view models; a null onboarding or membership model is skipped,
 * but the supporter model is always reset.
 */
private fun finishOnboardingFlow(
	onboardingViewModel: com.velnoro.app.ui.shell.onboarding.OnboardingVoucherViewModel?,
	membershipViewModel: com.velnoro.payments.ui.shell.membership.MembershipViewModel?,
	supporterViewModel: com.velnoro.payments.ui.shell.membership.SupporterDialogViewModel,
	showOnboarding: MutableState<Boolean>,
) {
	setOnboardingVisible(showOnboarding, false)
	onboardingViewModel?.reset()
	membershipViewModel?.reset()
	supporterViewModel.reset()
}

/**
 * Stores the token in device, clears the onboarding flag and username text, and starts auth with
 * false and the token; a null authViewModel skips only that call. The username prompt is shown in
 * every case.
 */
private fun onAuthSuccess(
	authViewModel: AuthViewModel?,
	device: MutableState<String?>,
	onboardingTriggered: MutableState<Boolean>,
	username: MutableState<String?>,
	showUsernamePrompt: MutableState<Boolean>,
	token: String,
) {
	setSignInArgument(device, token)
	setAuthErrorVisible(onboardingTriggered, false)
	setAuthErrorText(username, null)
	authViewModel?.startAuth(false, token)
	setSignInVisible(showUsernamePrompt, true)
}

private fun resetErrorState(authFailed: MutableState<Boolean>, username: MutableState<String?>) {
	setAuthErrorVisible(authFailed, false)
	setAuthErrorText(username, null)
}

private fun clearPendingFlag(pendingBumps: MutableState<Boolean>) {
	setAuthResultVisible(pendingBumps, false)
}

/**
 * Takes the pending input from [query], clears it and its flag, and hands a non-blank
 * value on to [loadAndApplyResult].
 */
private fun submitSettingsForm(
	query: MutableState<String?>,
	fired: MutableState<Boolean>,
	scope: kotlinx.coroutines.CoroutineScope,
	model: com.velnoro.dedupe.ui.screens.settings.SettingsViewModel,
	dedupeStatus: MutableState<String?>,
	dedupeRunning: MutableState<Boolean>,
) {
	// The input is read and cleared before the blank check, so a null or blank value is consumed
	// as well and is not left pending.
	val input = getStringValue(query)
	setStringValue(query, null)
	setBooleanFlag(fired, false)
	if (input.isNullOrBlank()) return
	loadAndApplyResult(scope, model, dedupeStatus, dedupeRunning, input)
}

/** Clears the pending input and its flag. */
private fun clearFieldState(
	readOnlyFieldSnapshot: MutableState<String?>,
	readOnlyFieldFiredFlag: MutableState<Boolean>,
) {
	setStringValue(readOnlyFieldSnapshot, null)
	setBooleanFlag(readOnlyFieldFiredFlag, false)
}

/** Clears the restart flag and shows the restart message unless the platform is ready and can restart. */
private fun handleRestartStatus(
	ctx: PlatformContext,
	restartPending: MutableState<Boolean>,
	restartMessageShown: MutableState<Boolean>,
) {
	setRestartPending(restartPending, false)
	if (!ctx.isReady() || !ctx.canRestart()) setRestartMessageShown(restartMessageShown, true)
}

/** Clears the restart flag without showing a message. */
private fun clearRestartFlag(pendingRestart: MutableState<Boolean>) {
	setRestartPending(pendingRestart, false)
}

private fun resetRestartMessage(
	pendingRestart: MutableState<Boolean>,
	restartStatus: MutableState<String?>,
	restartMessageShown: MutableState<Boolean>,
) {
	setRestartPending(pendingRestart, false)
	setRestartMessage(restartStatus, "")
	setRestartMessageShown(restartMessageShown, true)
}

/**
 * Emits a persistent one-shot error with a fixed id only when canRestart() is false; otherwise
 * nothing is reported.
 */
private fun reportRestartFailure(
	ctx: PlatformContext,
	feedbackSink: com.velnoro.p3.domain.feedback.FeedbackSink,
) {
	if (!ctx.canRestart()) {
		val intent = FeedbackIntent.ERROR
		feedbackSink.emitOneShot(
			FeedbackMessage(
				id = "app-restart-failed",
				headline = "Couldn’t restart Tangle",
				body = "Quit and reopen Tangle to finish.",
				persistent = true,
				intent = intent,
			)
		)
	}
}

private fun clearSyncFlag(pendingSync: MutableState<Boolean>) {
	setApplyPending(pendingSync, false)
}

/**
 * Hides the status message and resets its text to an empty string.
 */
private fun resetStatusMessage(
	settingsStatusMessageShown: MutableState<Boolean>,
	settingsStatusMessage: MutableState<String?>,
) {
	setRestartMessageShown(settingsStatusMessageShown, false)
	setRestartMessage(settingsStatusMessage, "")
}

private fun clearToggleFlag(toggleDispatched: MutableState<Boolean>) {
	writeToggleFlag(toggleDispatched, false)
}

private fun hidePendingDialog(pendingDialogVisible: MutableState<Boolean>) {
	setPendingDialogVisible(pendingDialogVisible, false)
}

private fun launchSettingsSave(
	scope: kotlinx.coroutines.CoroutineScope,
	pendingApply: MutableState<Boolean>,
	apply: StorageSettingsController,
	draft: MutableState<SettingsDraftState>,
	errors: MutableState<HaSettingsErrors>,
	draftDidCommit: Boolean,
) {
	// The pending flag is cleared synchronously, before the launched coroutine runs applySettings
	// with the commit flag and the draft and error holders.
	setApplyPending(pendingApply, false)
	scope.launch {
		this@launch.applySettings(apply, draftDidCommit, draft, errors)
	}
}
