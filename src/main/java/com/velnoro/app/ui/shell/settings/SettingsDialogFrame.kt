/*
 * Builds the settings dialog shell in Jetpack Compose. An outer composable turns the settings
 * index and the set of source types into composition locals. It then hands its long parameter list
 * unchanged to an inner composable, which fills the dialog's slots with a header lambda, a content
 * lambda, an overlay lambda and a remembered back action. The dialog-open flags and the text and
 * selection holders are MutableState objects owned by the caller and shared among those lambdas,
 * so a value written through one holder is seen by every slot that reads it.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.tangle.platform.billing.BillingEvents
import com.velnoro.tangle.platform.billing.BillingManager
import com.velnoro.tangle.platform.billing.BillingRepository
import com.velnoro.tangle.platform.billing.BillingState
import com.velnoro.p3.platform.device.DeviceInfo
import com.velnoro.p3.platform.features.FeatureFlags
import com.velnoro.app.ui.auth.AuthController
import com.velnoro.app.ui.auth.AuthDialogState
import com.velnoro.app.ui.auth.AuthViewModel
import com.velnoro.dedupe.ui.screens.settings.SettingsScreenState
import com.velnoro.dedupe.ui.screens.settings.SettingsViewModel as ScreenSettingsViewModel
import com.velnoro.app.ui.screens.sources.SourcesViewModel
import com.velnoro.p3.ui.shell.about.AboutInfo
import com.velnoro.p3.ui.shell.about.AboutViewModel
import com.velnoro.payments.ui.shell.membership.MembershipViewModel
import com.velnoro.payments.ui.shell.membership.SupporterDialogViewModel
import com.velnoro.app.ui.shell.onboarding.OnboardingViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Wires the slots of SettingsDialog. Apart from building the modifier and reading dialogEnabled,
 * every parameter is only forwarded to one or more of the header, content, overlay and back-action
 * lambdas. Adding a parameter therefore means adding it here, in settingsDialogLocals, and at the
 * matching call below in the right positional slot.
 */
@Composable
private fun settingsDialogContent(
    viewModel: SettingsViewModel,
    onDismiss: () -> Unit,
    state: SettingsViewState,
    showBackButton: Boolean,
    dialogEnabled: State<Boolean>,
    signedIn: Boolean,
    supporter: Boolean,
    sections: List<*>,
    headerTitle: State<*>,
    headerSubtitle: State<*>,
    headerIcon: State<*>,
    headerBadge: State<*>,
    billingState: BillingState,
    billingAvailable: Boolean,
    purchasesEnabled: Boolean,
    authViewModel: AuthViewModel,
    screenSettings: ScreenSettingsViewModel,
    feedbackSink: FeedbackSink,
    supporterMode: Boolean,
    supporterViewModel: SupporterDialogViewModel,
    appVersion: String,
    onOpenSupport: () -> Unit,
    scope: CoroutineScope,
    billingEvents: BillingEvents,
    purchaseState: State<*>,
    authState: State<*>,
    authController: AuthController,
    dialogController: SettingsDialogController,
    syncEnabled: MutableState<*>,
    repository: PreferencesRepository,
    analyticsEnabled: MutableState<*>,
    onThemeSelected: Function1<*, Unit>,
    notificationsEnabled: MutableState<*>,
    autoPlayEnabled: MutableState<*>,
    settingsActions: SettingsActions,
    screenState: SettingsScreenState,
    compactMode: MutableState<*>,
    settingsOptions: SettingsOptions,
    featureFlags: FeatureFlags,
    aboutViewModel: AboutViewModel,
    aboutInfo: AboutInfo,
    buildLabel: String,
    onLanguageSelected: Function1<*, Unit>,
    settingsCallbacks: SettingsCallbacks,
    sectionState: SettingsSectionState,
    storageUsage: State<*>,
    cacheSize: State<*>,
    deleteAccountDialogOpen: MutableState<*>,
    signOutDialogOpen: MutableState<*>,
    authDialogState: AuthDialogState,
    loginDialogOpen: MutableState<*>,
    onSignIn: () -> Unit,
    restoreDialogOpen: MutableState<*>,
    exportDialogOpen: MutableState<*>,
    importDialogOpen: MutableState<*>,
    exportProgress: State<*>,
    importProgress: State<*>,
    clearCacheDialogOpen: MutableState<*>,
    accountName: State<*>,
    subscriptionStatus: State<*>,
    sourceSummary: State<*>,
    feedbackText: MutableState<*>,
    sourcesState: State<*>,
    sourceFilter: MutableState<*>,
    developerMode: Boolean,
    linkedAccounts: State<*>,
    secondaryDialogOpen: MutableState<Boolean>,
    textInput: MutableState<String>,
    textInputDialogOpen: MutableState<Boolean>,
    messageDialogOpen: MutableState<Boolean>,
    selection: MutableState<String?>,
    selectionDialogOpen: MutableState<Boolean>,
    remoteConfig: State<*>,
    sheetOpen: MutableState<Boolean>,
    sheetContent: State<*>,
    onboardingViewModel: OnboardingViewModel,
    membershipViewModel: MembershipViewModel,
    billingRepository: BillingRepository,
    billingManager: BillingManager,
    deviceInfo: DeviceInfo,
    sourcesViewModel: SourcesViewModel,
    pendingSource: MutableState<*>,
    sourceDialogOpen: MutableState<*>,
    overlayOpen: MutableState<Boolean>,
    nestedScreenOpen: MutableState<Boolean>,
    nestedScreenBack: MutableState<(() -> Unit)?>
) {
    // UI tests that look up the dialog root by this tag depend on the exact string.
    val modifier = Modifier.testTag("ui-shell:shell:settings-dialog")
    // Resolved in the composable body rather than inside a slot lambda, then handed to
    // SettingsDialog as the named enabled argument.
    val visible = readDialogEnabled(dialogEnabled)
    // Arguments before enabled are positional, so their order must match SettingsDialog's
    // parameters: dismiss callback, view state, header slot, content slot, modifier, overlay slot,
    // back-button flag, back action.
    SettingsDialog(
        onDismiss,
        state,
        {
            // The header gets only the view model, the signed-in and supporter flags, the section
            // list and the four header states; it sees none of the dialog-open holders.
            settingsDialogHeader(
                viewModel, signedIn, supporter, sections, headerTitle, headerSubtitle, headerIcon, headerBadge
            )
        },
        {
            // The content slot also receives headerBadge and headerSubtitle, so the body and the
            // header read the same state holders. Positions here must follow
            // renderSettingsContent's declaration exactly, because many neighbouring arguments
            // share the type MutableState<*> or State<*> and a swap may still compile.
            renderSettingsContent(
                billingState, billingAvailable, purchasesEnabled, authViewModel, screenSettings, feedbackSink,
                viewModel, supporterMode, supporterViewModel, appVersion, onOpenSupport, scope, billingEvents,
                purchaseState, authState, authController, dialogController, syncEnabled, repository,
                analyticsEnabled, onThemeSelected, notificationsEnabled, autoPlayEnabled, settingsActions,
                screenState, compactMode, settingsOptions, featureFlags, aboutViewModel, aboutInfo, buildLabel,
                onLanguageSelected, settingsCallbacks, sectionState, storageUsage, headerBadge, cacheSize,
                deleteAccountDialogOpen, signOutDialogOpen, authDialogState, loginDialogOpen, onSignIn,
                restoreDialogOpen, exportDialogOpen, importDialogOpen, exportProgress, importProgress,
                clearCacheDialogOpen, accountName, subscriptionStatus, sourceSummary, feedbackText, sourcesState,
                sourceFilter, developerMode, linkedAccounts, secondaryDialogOpen, textInput, textInputDialogOpen,
                messageDialogOpen, selection, selectionDialogOpen, remoteConfig, headerSubtitle, sheetOpen,
                sheetContent
            )
        },
        modifier,
        {
            // The overlays receive the same open-flag holders as the content slot, for example
            // loginDialogOpen and exportDialogOpen, so a flag written by the content is read by
            // the overlay composable. overlayOpen goes both here and to the back action below.
            settingsDialogOverlays(
                authDialogState, authViewModel, viewModel, onSignIn, onboardingViewModel, membershipViewModel,
                supporterViewModel, billingRepository, billingManager, feedbackSink, dialogController,
                screenSettings, scope, deviceInfo, screenState, repository, sourcesViewModel, authState,
                loginDialogOpen, signOutDialogOpen, deleteAccountDialogOpen, exportDialogOpen, importDialogOpen,
                restoreDialogOpen, clearCacheDialogOpen, pendingSource, linkedAccounts, selectionDialogOpen,
                selection, textInput, textInputDialogOpen, secondaryDialogOpen, messageDialogOpen,
                sourceDialogOpen, sheetOpen, overlayOpen
            )
        },
        showBackButton,
        remember {
            {
                // remember without keys keeps the first lambda for as long as this call stays in
                // composition. It captures the holder objects from that first composition, so it
                // always reads their current values. If a caller later passed different holder
                // objects, it would keep acting on the original ones.
                dispatchDialogActions(
                    overlayOpen, nestedScreenOpen, nestedScreenBack, secondaryDialogOpen, selectionDialogOpen,
                    selection, messageDialogOpen, textInputDialogOpen, textInput, sheetOpen
                )
            }
        },
        enabled = visible,
        fetchAccountSummary = viewModel::fetchAccountSummary
    )
}

/**
 * Outer entry point. It takes every parameter of settingsDialogContent plus settingsIndex and
 * sourceTypes. Those two are not passed down directly but exposed through composition locals.
 */
@Composable
private fun settingsDialogLocals(
    settingsIndex: MutableIntState,
    sourceTypes: State<Set<SourceType>>,
    viewModel: SettingsViewModel,
    onDismiss: () -> Unit,
    state: SettingsViewState,
    showBackButton: Boolean,
    dialogEnabled: State<Boolean>,
    signedIn: Boolean,
    supporter: Boolean,
    sections: List<*>,
    headerTitle: State<*>,
    headerSubtitle: State<*>,
    headerIcon: State<*>,
    headerBadge: State<*>,
    billingState: BillingState,
    billingAvailable: Boolean,
    purchasesEnabled: Boolean,
    authViewModel: AuthViewModel,
    screenSettings: ScreenSettingsViewModel,
    feedbackSink: FeedbackSink,
    supporterMode: Boolean,
    supporterViewModel: SupporterDialogViewModel,
    appVersion: String,
    onOpenSupport: () -> Unit,
    scope: CoroutineScope,
    billingEvents: BillingEvents,
    purchaseState: State<*>,
    authState: State<*>,
    authController: AuthController,
    dialogController: SettingsDialogController,
    syncEnabled: MutableState<*>,
    repository: PreferencesRepository,
    analyticsEnabled: MutableState<*>,
    onThemeSelected: Function1<*, Unit>,
    notificationsEnabled: MutableState<*>,
    autoPlayEnabled: MutableState<*>,
    settingsActions: SettingsActions,
    screenState: SettingsScreenState,
    compactMode: MutableState<*>,
    settingsOptions: SettingsOptions,
    featureFlags: FeatureFlags,
    aboutViewModel: AboutViewModel,
    aboutInfo: AboutInfo,
    buildLabel: String,
    onLanguageSelected: Function1<*, Unit>,
    settingsCallbacks: SettingsCallbacks,
    sectionState: SettingsSectionState,
    storageUsage: State<*>,
    cacheSize: State<*>,
    deleteAccountDialogOpen: MutableState<*>,
    signOutDialogOpen: MutableState<*>,
    authDialogState: AuthDialogState,
    loginDialogOpen: MutableState<*>,
    onSignIn: () -> Unit,
    restoreDialogOpen: MutableState<*>,
    exportDialogOpen: MutableState<*>,
    importDialogOpen: MutableState<*>,
    exportProgress: State<*>,
    importProgress: State<*>,
    clearCacheDialogOpen: MutableState<*>,
    accountName: State<*>,
    subscriptionStatus: State<*>,
    sourceSummary: State<*>,
    feedbackText: MutableState<*>,
    sourcesState: State<*>,
    sourceFilter: MutableState<*>,
    developerMode: Boolean,
    linkedAccounts: State<*>,
    secondaryDialogOpen: MutableState<Boolean>,
    textInput: MutableState<String>,
    textInputDialogOpen: MutableState<Boolean>,
    messageDialogOpen: MutableState<Boolean>,
    selection: MutableState<String?>,
    selectionDialogOpen: MutableState<Boolean>,
    remoteConfig: State<*>,
    sheetOpen: MutableState<Boolean>,
    sheetContent: State<*>,
    onboardingViewModel: OnboardingViewModel,
    membershipViewModel: MembershipViewModel,
    billingRepository: BillingRepository,
    billingManager: BillingManager,
    deviceInfo: DeviceInfo,
    sourcesViewModel: SourcesViewModel,
    pendingSource: MutableState<*>,
    sourceDialogOpen: MutableState<*>,
    overlayOpen: MutableState<Boolean>,
    nestedScreenOpen: MutableState<Boolean>,
    nestedScreenBack: MutableState<(() -> Unit)?>
) {
    // The provided values are computed at this composition and are visible to every composable
    // called in the block. That includes the header, content and overlay lambdas, because
    // SettingsDialog invokes them inside this scope.
    CompositionLocalProvider(
        LocalSettingsIndex provides readSettingsIndex(settingsIndex),
        LocalSourceTypes provides readSourceTypes(sourceTypes),
    ) {
        // Plain forwarding in the same order as settingsDialogContent's parameters. settingsIndex
        // and sourceTypes are left out since they reach descendants only through the locals above.
        settingsDialogContent(
            viewModel, onDismiss, state, showBackButton, dialogEnabled, signedIn, supporter, sections,
            headerTitle, headerSubtitle, headerIcon, headerBadge, billingState, billingAvailable, purchasesEnabled,
            authViewModel, screenSettings, feedbackSink, supporterMode, supporterViewModel, appVersion,
            onOpenSupport, scope, billingEvents, purchaseState, authState, authController, dialogController,
            syncEnabled, repository, analyticsEnabled, onThemeSelected, notificationsEnabled, autoPlayEnabled,
            settingsActions, screenState, compactMode, settingsOptions, featureFlags, aboutViewModel, aboutInfo,
            buildLabel, onLanguageSelected, settingsCallbacks, sectionState, storageUsage, cacheSize,
            deleteAccountDialogOpen, signOutDialogOpen, authDialogState, loginDialogOpen, onSignIn,
            restoreDialogOpen, exportDialogOpen, importDialogOpen, exportProgress, importProgress,
            clearCacheDialogOpen, accountName, subscriptionStatus, sourceSummary, feedbackText, sourcesState,
            sourceFilter, developerMode, linkedAccounts, secondaryDialogOpen, textInput, textInputDialogOpen,
            messageDialogOpen, selection, selectionDialogOpen, remoteConfig, sheetOpen, sheetContent,
            onboardingViewModel, membershipViewModel, billingRepository, billingManager, deviceInfo,
            sourcesViewModel, pendingSource, sourceDialogOpen, overlayOpen, nestedScreenOpen, nestedScreenBack
        )
    }
}

// Back handling: closes the topmost open layer, checked in priority order.
private fun dispatchDialogActions(
    overlayOpen: MutableState<Boolean>,
    nestedScreenOpen: MutableState<Boolean>,
    nestedScreenBack: MutableState<(() -> Unit)?>,
    secondaryDialogOpen: MutableState<Boolean>,
    selectionDialogOpen: MutableState<Boolean>,
    selection: MutableState<String?>,
    messageDialogOpen: MutableState<Boolean>,
    textInputDialogOpen: MutableState<Boolean>,
    textInput: MutableState<String>,
    sheetOpen: MutableState<Boolean>
) {
    // Only the first true branch runs, so one call closes one layer. For example, with a message
    // dialog and a sheet both open, the first call closes the message dialog and the next call
    // closes the sheet. If nothing is open, no branch matches and no state changes.
    when {
        isOverlayOpen(overlayOpen) -> setOverlayOpen(overlayOpen, false)
        // This branch does not reset nestedScreenOpen itself; any change to it comes from the
        // stored callback. If the flag is true but no callback is stored, the ?. call invokes
        // nothing and the later branches are not tried, so the call has no effect.
        isNestedScreenOpen(nestedScreenOpen) -> readNestedScreenBack(nestedScreenBack)?.invoke()
        isSecondaryDialogOpen(secondaryDialogOpen) -> setSecondaryDialogOpen(secondaryDialogOpen, false)
        isSelectionDialogOpen(selectionDialogOpen) -> {
            // The selection is cleared before the dialog flag is lowered, so the dismissed dialog
            // leaves no chosen value behind.
            setSelection(selection, null)
            setSelectionDialogOpen(selectionDialogOpen, false)
        }
        isMessageDialogOpen(messageDialogOpen) -> setMessageDialogOpen(messageDialogOpen, false)
        // Closes the dialog and then empties the typed text, so the next opening starts from an
        // empty field unless something else fills textInput.
        isTextInputDialogOpen(textInputDialogOpen) -> { setTextInputDialogOpen(textInputDialogOpen, false); setTextInput(textInput, "") }
        // Lowest priority: the sheet closes only when none of the layers checked above is open.
        isSheetOpen(sheetOpen) -> setSheetOpen(sheetOpen, false)
    }
}
