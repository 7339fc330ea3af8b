/*
 * Renders the settings screen's modal dialogs from Compose state holders that the caller owns. The
 * one private composable reads each show-flag. When a flag is set, it builds remembered callbacks
 * that pass those same holders to helper functions, then renders the matching dialog. The flags
 * are checked independently, so more than one dialog can be composed in the same pass. Some
 * holders are shared across dialogs. debugEmailResult and showSupporterSettings go to the
 * onboarding success callback and are read by the supporter block. gaitBuffer and
 * showRestartRequired go to the profile and restore callbacks and are read by the restart-required
 * block.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.platform.app.PlatformContext
import com.velnoro.p3.platform.auth.AuthState
import com.velnoro.tangle.platform.billing.BillingEventSource
import com.velnoro.tangle.platform.billing.BillingGateway
import com.velnoro.tangle.platform.billing.BillingService
import com.velnoro.app.ui.auth.AuthViewModel
import com.velnoro.app.ui.auth.UsernameViewModel
import com.velnoro.dedupe.ui.screens.settings.OverwriteDatabaseModal
import com.velnoro.dedupe.ui.screens.settings.RestartRequiredModal
import com.velnoro.dedupe.ui.screens.settings.RestoreFromBackupModal
import com.velnoro.app.ui.shell.settings.SettingsBandcampPurchaseDownloadsSection
import com.velnoro.dedupe.ui.screens.settings.SettingsViewModel as LegacySettingsViewModel
import com.velnoro.dedupe.ui.screens.settings.StorageSettingsController
import com.velnoro.app.ui.screens.sources.SourcesViewModel
import com.velnoro.p3.ui.shell.auth.invokeOptionalAction
import com.velnoro.payments.ui.shell.membership.AuthSettingsDialogContent
import com.velnoro.payments.ui.shell.membership.MembershipViewModel
import com.velnoro.payments.ui.shell.membership.SupporterDialogViewModel
import com.velnoro.app.ui.shell.onboarding.OnboardingVoucherViewModel
import kotlinx.coroutines.CoroutineScope

// Lays out the dialogs that the settings dialog host shows for its current state.
// Each block checks one flag and, when it is set, renders its dialog, with the
// callbacks it needs remembered against their inputs.
@Composable
private fun SettingsDialogSections(
    usernameViewModel: UsernameViewModel?,
    authViewModel: AuthViewModel?,
    viewModel: SettingsViewModel,
    onNavigateBack: () -> Unit,
    onboardingViewModel: OnboardingVoucherViewModel,
    membershipViewModel: MembershipViewModel,
    supporterDialogViewModel: SupporterDialogViewModel,
    billingEventSource: BillingEventSource,
    billingService: BillingService,
    feedbackSink: FeedbackSink,
    browserSessionViewModel: BrowserSessionViewModel,
    settingsViewModel: LegacySettingsViewModel,
    scope: CoroutineScope,
    platformContext: PlatformContext,
    settingsController: StorageSettingsController,
    preferencesRepository: PreferencesRepository,
    sourcesViewModel: SourcesViewModel,
    authState: State<AuthState>,
    showUsernameUpdate: MutableState<Boolean>,
    showOnboarding: MutableState<Boolean>,
    authError: MutableState<String?>,
    debugEmailResult: MutableState<String?>,
    showSupporterSettings: MutableState<Boolean>,
    showLogin: MutableState<Boolean>,
    showAlreadySubscribed: MutableState<Boolean>,
    alreadySubscribedEmail: MutableState<String>,
    browserSessionStep: State<BrowserSessionUiState>,
    showBandcampProfile: MutableState<Boolean>,
    bandcampProfileInput: MutableState<String>,
    gaitBuffer: MutableState<String>,
    showRestartRequired: MutableState<Boolean>,
    showRestoreConfirmation: MutableState<Boolean>,
    showSharedFolderDisable: MutableState<Boolean>,
    counterFlag: MutableState<Boolean>,
    showDebugEmail: MutableState<Boolean>,
    showRekordboxBackup: MutableState<Boolean>,
) {
    // The session is read once per composition. The safe cast below gives null for any state other
    // than ActiveSession, so the username dialog cannot appear without an active session.
    val authSession = readAuthSession(authState)
    val bandcampUsername =
        (authSession as? AuthState.ActiveSession)?.name()
    // All three conditions must hold: the flag is set, a username view model was supplied and a
    // name was found. If any of them fails, nothing is rendered and the flag is left as it is.
    if (isUsernameUpdateShown(showUsernameUpdate) && usernameViewModel != null && bandcampUsername != null) {
        // This is keyed only on the view model. The flag holder is captured, so the lambda keeps
        // the first holder it saw until the view model changes. The same rule applies to every
        // remembered lambda below that captures holders not listed as keys.
        val resetPrompt =
            remember(usernameViewModel) {
                {
                    resetAuthPrompt(usernameViewModel, showUsernameUpdate)
                }
            }
        com.velnoro.p3.ui.shell.settings.username.SettingsUsernameHandle(
            bandcampUsername = bandcampUsername,
            viewModel = usernameViewModel,
            onDismiss = resetPrompt,
        )
    }
    // Onboarding needs the auth view model. When it is null, the block is skipped even with the
    // flag set.
    if (isOnboardingShown(showOnboarding) && authViewModel != null) {
        val onRegister =
            remember(authViewModel, viewModel) {
                {
                    onRegisterClicked(
                        authViewModel,
                        viewModel,
                        showOnboarding,
                        authError,
                    )
                }
            }
        val onLogin =
            remember(viewModel) {
                {
                    onSignInClicked(
                        viewModel,
                        showOnboarding,
                    )
                }
            }
        // The success callback takes the next-step string from the onboarding flow. It forwards
        // that string to onAuthSuccess along with debugEmailResult and showSupporterSettings, the
        // two holders the supporter block below reads.
        val onSuccess =
            remember(
                viewModel,
                authViewModel,
            ) {
                { nextStep: String ->
                    onAuthSuccess(
                        viewModel,
                        authViewModel,
                        debugEmailResult,
                        showOnboarding,
                        authError,
                        showSupporterSettings,
                        nextStep,
                    )
                }
            }
        // A new wrapper lambda is made only when the caller supplies a different navigation
        // callback.
        val onContinueWithoutAccount =
            remember(onNavigateBack) {
                {
                    onNavigateBack()
                }
            }
        invokeOptionalAction(
            viewModel = authViewModel,
            onRegister = onRegister,
            onLogin = onLogin,
            onSuccess = onSuccess,
            onContinueWithoutAccount = onContinueWithoutAccount,
        )
    }
    // Unlike the onboarding block, this one does not check authViewModel for null. The nullable
    // value is passed straight into the dialog content.
    if (isLoginShown(showLogin)) {
        val finishOnboarding =
            remember(
                onboardingViewModel,
                membershipViewModel,
                supporterDialogViewModel,
            ) {
                {
                    finishOnboardingFlow(
                        onboardingViewModel,
                        membershipViewModel,
                        supporterDialogViewModel,
                        showLogin,
                    )
                }
            }
        // Arguments are positional. The same finishOnboarding lambda fills two consecutive
        // callback slots, so both of those paths end in finishOnboardingFlow.
        AuthSettingsDialogContent(
            supporterDialogViewModel,
            onboardingViewModel,
            authViewModel,
            finishOnboarding,
            finishOnboarding,
            membershipViewModel,
            billingEventSource,
        )
    }
    if (isAlreadySubscribedShown(showAlreadySubscribed)) {
        // The email holder is read on every recomposition while the flag is set, so a change to it
        // redraws the card with the new address.
        val email = readAlreadySubscribedEmail(alreadySubscribedEmail)
        val catalogRepository = billingService as BillingGateway
        val onError =
            remember(authViewModel) {
                { value: String ->
                    recordEmailError(
                        authViewModel,
                        authError,
                        showAlreadySubscribed,
                        alreadySubscribedEmail,
                        showOnboarding,
                        value,
                    )
                }
            }
        // With no keys, this lambda is created once for this call site and keeps the two holders
        // it passes to resetStatusMessage.
        val onDismiss =
            remember {
                {
                    resetStatusMessage(
                        showAlreadySubscribed,
                        alreadySubscribedEmail,
                    )
                }
            }
        sourceCard(
            catalogRepository = catalogRepository,
            feedbackSink = feedbackSink,
            onError = onError,
            onDismiss = onDismiss,
            email = email,
        )
    }
    if (isSupporterSettingsShown(showSupporterSettings)) {
        // The status shown here is whatever debugEmailResult holds, the same holder the onboarding
        // success callback receives.
        val supporterStatus = readDebugEmailResult(debugEmailResult)
        val onDismiss =
            remember {
                {
                    clearPendingFlag(
                        showSupporterSettings,
                    )
                }
            }
        AlreadySubscribedDialogBody(
            currentStatus = supporterStatus,
            onDismiss = onDismiss,
        )
    }
    // A null step means no dialog is composed. Any non-null step is passed through unchanged as
    // the dialog's current step.
    val browserSessionPhase = readSettingsItemState(browserSessionStep).step()
    if (browserSessionPhase != null) {
        // The state is read a second time for the selectable hosts. Both reads come from the same
        // State in the same composition, so they describe one snapshot.
        val selectableHosts =
            readSettingsItemState(browserSessionStep).selectable()
        // Each bound method reference is remembered against the view model. The dialog therefore
        // receives the same function instances across recompositions until the view model is
        // replaced.
        val dismiss =
            remember(browserSessionViewModel) {
                browserSessionViewModel::dismiss
            }
        val selectProfile =
            remember(browserSessionViewModel) {
                browserSessionViewModel::selectProfile
            }
        val continueHostSelectionImport =
            remember(browserSessionViewModel) {
                browserSessionViewModel::continueHostSelectionImport
            }
        val backToProfile =
            remember(browserSessionViewModel) {
                browserSessionViewModel::backToProfile
            }
        val toggleHost =
            remember(browserSessionViewModel) {
                browserSessionViewModel::toggleHost
            }
        val setHostSelectionExpanded =
            remember(browserSessionViewModel) {
                browserSessionViewModel::setHostSelectionExpanded
            }
        val submitRaw =
            remember(browserSessionViewModel) {
                browserSessionViewModel::submitRaw
            }
        val confirmOverwrite =
            remember(browserSessionViewModel) {
                browserSessionViewModel::confirmOverwrite
            }
        browserSessionImportDialog(
            step = browserSessionPhase,
            selectableHosts = selectableHosts,
            onDismiss = dismiss,
            onSelectProfile = selectProfile,
            onContinueHostSelectionImport = continueHostSelectionImport,
            onDismissToProfile = backToProfile,
            onToggleHost = toggleHost,
            onSetHostSelectionExpanded = setHostSelectionExpanded,
            onSubmitRaw = submitRaw,
            onConfirmOverwrite = confirmOverwrite,
        )
    }
    // launchPlanRefresh receives the scope, the legacy settings view model and the gaitBuffer and
    // showRestartRequired holders that the restart block reads. It is rebuilt only when the scope
    // or that view model changes.
    if (isBandcampProfileShown(showBandcampProfile)) {
        val onRefresh =
            remember(scope, settingsViewModel) {
                {
                    launchPlanRefresh(
                        bandcampProfileInput,
                        showBandcampProfile,
                        scope,
                        settingsViewModel,
                        gaitBuffer,
                        showRestartRequired,
                    )
                }
            }
        // With no keys, this dismiss lambda is created once and passes the input and flag holders
        // to clearBillingState.
        val onClose =
            remember {
                {
                    clearBillingState(
                        bandcampProfileInput,
                        showBandcampProfile,
                    )
                }
            }
        com.velnoro.dedupe.ui.screens.settings.BandcampProfileSection(
            onRequest = onRefresh,
            onDismiss = onClose,
        )
    }
    if (isRestoreConfirmationShown(showRestoreConfirmation)) {
        // This is the only restore callback keyed on anything, because it is the only one that
        // uses platformContext. Both finishRestore and resetRestartMessage also receive
        // showRestartRequired.
        val dismiss =
            remember(platformContext) {
                { finishRestore(platformContext, showRestoreConfirmation, showRestartRequired) }
            }
        val close =
            remember {
                { hideRestoreConfirmation(showRestoreConfirmation) }
            }
        val confirm =
            remember {
                {
                    resetRestartMessage(
                        showRestoreConfirmation,
                        gaitBuffer,
                        showRestartRequired,
                    )
                }
            }
        // Positional order matters: dismiss, close, controller, repository, sink, then confirm.
        // The three lambdas take no arguments, so swapping them may still compile.
        RestoreFromBackupModal(
            dismiss,
            close,
            settingsController,
            preferencesRepository,
            feedbackSink,
            confirm,
        )
    }
    if (isSharedFolderDisableShown(showSharedFolderDisable)) {
        // The confirm callback gets a Boolean from the section and forwards it as the last
        // argument to launchSettingsSave. counterFlag also goes to launchSettingsSave, and the
        // restart block reads it as its hide-prompt setting.
        val onConfirm =
            remember(
                scope,
                settingsController,
            ) {
                { nextStep: Boolean ->
                    launchSettingsSave(
                        scope,
                        showSharedFolderDisable,
                        settingsController,
                        counterFlag,
                        showRestartRequired,
                        nextStep,
                    )
                }
            }
        val onDismiss =
            remember {
                {
                    clearSyncFlag(
                        showSharedFolderDisable,
                    )
                }
            }
        SettingsBandcampPurchaseDownloadsSection(
            onConfirm = onConfirm,
            onDismiss = onDismiss,
        )
    }
    // The message comes from gaitBuffer and the hide-prompt option from counterFlag. These are the
    // same holders handed to callbacks in the profile, restore and shared-folder blocks above.
    if (isRestartRequiredShown(showRestartRequired)) {
        val gaitValue = readRestartMessage(gaitBuffer)
        val pendingToggle =
            isHidePromptEnabled(counterFlag)
        // The lambda given to the onDismiss slot calls restartApplication. It is rebuilt when
        // either the platform context or the feedback sink changes.
        val dismiss =
            remember(platformContext, feedbackSink) {
                { restartApplication(platformContext, feedbackSink) }
            }
        // The lambda given to onConfirm calls dismissRestartRequired with the flag holder and
        // gaitBuffer. It is created once.
        val confirm =
            remember {
                { dismissRestartRequired(showRestartRequired, gaitBuffer) }
            }
        RestartRequiredModal(message = gaitValue, hidePromptEnabled = pendingToggle, onDismiss = dismiss, onConfirm = confirm)
    }
    if (isDebugEmailShown(showDebugEmail)) {
        val open = remember { { clearToggleFlag(showDebugEmail) } }
        // databaseStatus and databaseSettings are called on every recomposition while the flag is
        // set, not remembered.
        OverwriteDatabaseModal(open, settingsViewModel.databaseStatus(), preferencesRepository.databaseSettings())
    }
    if (isRekordboxBackupShown(showRekordboxBackup)) {
        // The rekordbox dialog gets the sources view model directly, plus a once-created dismiss
        // lambda over its own flag.
        val onDismiss = remember { { hideRekordboxBackup(showRekordboxBackup) } }
        RekordboxDBBackupModal(sourcesViewModel, onDismiss)
    }
}
