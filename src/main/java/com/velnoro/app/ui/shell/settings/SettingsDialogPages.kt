/*
 * Renders the settings dialog body by switching on the selected destination and composing the
 * matching page, with each branch reading its inputs from `State` and `MutableState` holders.
 * Reading `.value` during composition subscribes the dialog to those holders, so a change to the
 * destination or to billing, auth or preference state recomposes the right page. User events go
 * out through lambdas to helpers such as `signOut`, `launchPurchase` and the `set*` preference
 * writers. Each preference writer gets the repository together with the `MutableState` it toggles.
 * `membershipEnabled` decides whether the Account page appears at all and which of two
 * Subscription flows is shown. Demo mode replaces real account and billing data with fixed values.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.domain.playback.browsersession.BrowserSessionUiState
import com.velnoro.p3.platform.auth.AuthState
import com.velnoro.tangle.platform.billing.BillingMonitor
import com.velnoro.tangle.platform.billing.BillingPlans
import com.velnoro.tangle.platform.billing.BillingState
import com.velnoro.p3.platform.features.FeatureFlagItem
import com.velnoro.p3.platform.features.FeatureFlagStore
import com.velnoro.app.ui.auth.AuthScreenState
import com.velnoro.app.ui.auth.AuthViewModel
import com.velnoro.app.ui.auth.EmailVerificationController
import com.velnoro.p3.ui.designsystem.components.SectionLabel
import com.velnoro.p3.ui.designsystem.tokens.colors.palettes.AmberPalette
import com.velnoro.dedupe.ui.screens.settings.DatabaseSettingsViewModel
import com.velnoro.dedupe.ui.screens.settings.SettingsViewModel
import com.velnoro.p3.ui.shell.about.AboutState
import com.velnoro.p3.ui.shell.about.AboutViewModel
import com.velnoro.p3.ui.shell.about.SettingsAboutContent
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.payments.ui.shell.membership.CancellationNotice
import com.velnoro.payments.ui.shell.membership.MembershipController
import com.velnoro.payments.ui.shell.membership.MyPerksAction
import com.velnoro.payments.ui.shell.membership.SupporterOptions
import com.velnoro.payments.ui.shell.membership.perkCard
import com.velnoro.payments.ui.shell.membership.perksState
import com.velnoro.p3.ui.shell.settings.actions.AccountMembershipUi
import com.velnoro.p3.ui.shell.settings.pages.BetaFeaturesPage
import com.velnoro.p3.ui.shell.settings.pages.PendingSupporterPanel
import com.velnoro.p3.ui.shell.settings.pages.SettingsAccountActions
import com.velnoro.p3.ui.shell.settings.actions.SettingsBrowserExtensionActions
import com.velnoro.p3.ui.shell.settings.actions.SettingsBrowserExtensionPage
import com.velnoro.p3.ui.shell.settings.actions.SettingsDatabasePage
import com.velnoro.p3.ui.shell.settings.pages.SettingsSourceRemovingStateBox
import com.velnoro.p3.ui.shell.settings.actions.SettingsSubscriptionPage
import com.velnoro.p3.ui.shell.settings.pages.SubscriptionAccountActions
import com.velnoro.p3.ui.shell.settings.pages.SupporterPanelState
import com.velnoro.p3.ui.shell.settings.pages.buildAccountPageState
import com.velnoro.p3.ui.shell.settings.pages.renderAccountPage
import com.velnoro.p3.ui.shell.settings.pages.renderInboxPage
import com.velnoro.p3.ui.shell.settings.pages.renderLibrary
import com.velnoro.p3.ui.shell.settings.pages.renderPrivacyPage
import com.velnoro.p3.ui.shell.settings.pages.summarizeMembership
import com.velnoro.p3.ui.shell.settings.pages.supporterPanel
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope

// Body of the settings dialog: lays out the page for the selected settings destination,
// from the account and subscription pages to the music source pages.
@Composable
private fun ColumnScope.settingsDialogContent(
    billingState: BillingState,
    hasPendingMembership: Boolean,
    isDemoMode: Boolean,
    authViewModel: AuthViewModel?,
    viewModel: SettingsViewModel,
    feedbackSink: FeedbackSink,
    navigator: SettingsNavigator,
    showMembershipSection: Boolean,
    membershipController: MembershipController,
    source: String,
    onClose: () -> Unit,
    coroutineScope: CoroutineScope,
    billingMonitor: BillingMonitor,
    isSignedInState: State<Boolean>,
    authState: State<AuthState>,
    authScreenState: AuthScreenState?,
    libraryMaintenance: LibraryMaintenance,
    reusePreviousData: MutableState<Boolean>,
    preferenceRepository: PreferencesRepository,
    clearCacheOnImport: MutableState<Boolean>,
    onWatchFoldersChanged: (Boolean) -> Unit,
    watchFolders: MutableState<Boolean>,
    scanOnLaunch: MutableState<Boolean>,
    libraryScanSettings: LibraryScanSettings,
    databaseViewModel: DatabaseSettingsViewModel,
    crashReportsEnabled: MutableState<Boolean>,
    browserExtension: BrowserExtensionController,
    featureFlagStore: FeatureFlagStore,
    aboutState: AboutState,
    aboutViewModel: AboutViewModel,
    removingSource: String?,
    onSourceAction: (String) -> Unit,
    tagSourceModel: TagSourceModel,
    sourceStatus: SourceStatusModel,
    destinationState: State<SettingsDestination>,
    membershipEnabled: State<Boolean>,
    demoSupporter: State<Boolean>,
    showAuthDialog: MutableState<Boolean>,
    authDialogSignUp: MutableState<Boolean>,
    emailVerification: EmailVerificationController?,
    showVerifyEmailDialog: MutableState<Boolean>,
    onOpenMembership: () -> Unit,
    showMembershipSheet: MutableState<Boolean>,
    purchaseInProgress: MutableState<Boolean>,
    purchaseError: MutableState<String?>,
    billingPlans: State<BillingPlans>,
    billingStateSnapshot: State<BillingState>,
    purchaseMessage: MutableState<String?>,
    showAdvancedLibrary: State<Boolean>,
    isScanning: State<Boolean>,
    hasLibraryAccess: State<Boolean>,
    groupByAlbumArtist: MutableState<Boolean>,
    libraryLayout: State<LibraryLayout>,
    autoImportEnabled: MutableState<Boolean>,
    tracksExperimental: Boolean,
    browserSession: State<BrowserSessionUiState>,
    showDatabasePicker: MutableState<Boolean>,
    databaseBusy: MutableState<Boolean>,
    databaseError: MutableState<String?>,
    showResetConfirm: MutableState<Boolean>,
    pendingDatabasePath: MutableState<String?>,
    showDatabaseConfirm: MutableState<Boolean>,
    browserExtensionState: State<BrowserExtensionState>,
    featureFlags: State<List<FeatureFlagItem>>,
    showRemoveSourceDialog: MutableState<Boolean>,
    showTagSource: State<Boolean>,
) {

    // The `when` subject is read from `destinationState`, so changing the destination recomposes
    // this body and switches pages. Every destination is matched by equality except `MusicSource`,
    // which is matched by type with `is`.
    when (destinationState.value) {

        // When `membershipEnabled` is false this branch emits nothing, so the Account destination
        // shows an empty body.
        SettingsDestination.Account -> {
            if (membershipEnabled.value) {
                // In demo mode `activeSession` is null even when auth holds a real session. That
                // keeps real account details out of the page and also makes `verifiableSession`
                // null, which removes `onOpenSupporter`.
                val activeSession = (authState.value as? AuthState.ActiveSession)?.takeIf { !isDemoMode }

                // Computed in both modes but only consumed by the non-demo branch below.
                val membershipUi = summarizeMembership(billingState, hasPendingMembership)

                // In the demo branch, `isAuthenticated` comes from `isSignedInState` rather than
                // from a session. The status text follows the demo toggle: `demoSupporter` true
                // gives "Supporter" and false gives "Membership inactive". `accountEmail`,
                // `waxBalance` and `pendingChangesWaxState` stay null.
                val accountPageState = if (isDemoMode) {
                    buildAccountPageState(
                        isAuthenticated = isSignedInState.value,
                        displayName = "Demo account",
                        email = "demo@example.invalid",
                        accountEmail = null,
                        waxBalance = null,
                        membership = AccountMembershipUi(
                            statusTextOverride = if (demoSupporter.value) {
                                "Supporter"
                            } else {
                                "Membership inactive"
                            },
                        ),
                        pendingChangesWaxState = null,
                    )
                } else {
                    // `pendingChangesWaxState` gets a message only from a `SignedOut` state whose
                    // `isExpected` is false. An expected sign-out, or any other auth state, yields
                    // null.
                    val signedOut = authState.value as? AuthState.SignedOut
                    buildAccountPageState(
                        isAuthenticated = activeSession != null,
                        displayName = activeSession?.displayName,
                        email = activeSession?.email,
                        accountEmail = activeSession?.accountEmail,
                        waxBalance = activeSession?.waxBalance,
                        membership = membershipUi,
                        pendingChangesWaxState = signedOut?.takeIf { !it.isExpected }?.message,
                    )
                }
                // Email verification is only offered when a verifier is available.
                val verifiableSession = activeSession?.takeIf { it.canVerifyEmail && emailVerification != null }
                // The section is built only when `showMembershipSection` is true and an
                // `authViewModel` exists; otherwise null is passed as `membershipContent`. The
                // lambda captures the state holders, so their values are read when the section
                // composes, not here.
                val membershipSection: (@Composable () -> Unit)? =
                    if (showMembershipSection && authViewModel != null) {
                        {
                            AccountMembershipSection(
                                authViewModel,
                                membershipController,
                                onOpenMembership,
                                showMembershipSheet,
                                purchaseInProgress,
                                purchaseError,
                            )
                        }
                    } else {
                        null
                    }
                // Each action is a lambda, so helpers such as `signOut` and `openProfileEditor`
                // run on user input rather than during composition.
                renderAccountPage(
                    accountPageState,
                    SettingsAccountActions(
                        onLogout = { signOut(authViewModel, showAuthDialog, authDialogSignUp) },
                        onChangeUsername = { openProfileEditor(isDemoMode, viewModel) },
                        onResendConfirmation = { sendConfirmationResend(authViewModel, feedbackSink) },
                        onViewPerks = { showSubscriptionDetails(navigator) },
                        onOpenSupporter = if (verifiableSession == null) {
                            // This is null whenever `verifiableSession` is null. That covers demo
                            // mode, no active session, `canVerifyEmail` false, and
                            // `emailVerification` absent.
                            null
                        } else {
                            { showEmailVerification(showVerifyEmailDialog) }
                        },
                    ),
                    membershipContent = membershipSection,
                )
            }
        }

        // With membership enabled, the first matching branch wins. Demo mode can only reach the
        // demo label or the final `SupporterOptions` fallback, because every other branch requires
        // `!isDemoMode`.
        SettingsDestination.Subscription -> {
            if (membershipEnabled.value) {
                // The panel state is derived from `billingState` and the current clock time on
                // every recomposition, even when a branch before the Offer and Pending checks
                // matches.
                val supporterPanel = supporterPanel(billingState, Clock.System.now())
                // This is used only by the Offer branch, through `SupporterOfferBody`.
                val onJoinSupporters = { openMembershipSheet(membershipController, source, showMembershipSheet) }
                // Branch order: demo supporter, then `Supporter`, then `Subscribed`, then panel
                // Offer, then panel Pending, then the fallback. For example, demo mode with
                // `demoSupporter` false fails every condition and shows `SupporterOptions`.
                if (isDemoMode && demoSupporter.value) {
                    SectionLabel("Demo supporter")
                } else if (!isDemoMode && billingState is BillingState.Supporter) {
                    perkCard(
                        MyPerksMembershipUi.fromBilling(),
                        null,
                        billingPlans.value,
                        onClose,
                    )
                } else if (!isDemoMode && billingState is BillingState.Subscribed) {
                    perkCard(
                        perksState(billingState.membership),
                        billingPlans.value,
                        onClose,
                        { action: MyPerksAction -> handlePerksAction(coroutineScope, billingMonitor, action) },
                    )
                    // The cancellation notice is composed under the perks card only while
                    // `isCancelling` is true. It offers undo through the billing monitor and a
                    // dismiss action.
                    if (billingState.isCancelling) {
                        CancellationNotice(
                            billingState.membership.copy.sorryToSeeYouGo,
                            { undoCancellation(coroutineScope, billingMonitor) },
                            { dismissCancellationNotice(billingMonitor) },
                        )
                    }
                } else if (!isDemoMode && supporterPanel is SupporterPanelState.Offer) {
                    perkCard(
                        { SupporterOfferBody(supporterPanel, onJoinSupporters) },
                        "What supporters get",
                        billingPlans.value,
                        onClose,
                    )
                } else if (!isDemoMode && supporterPanel is SupporterPanelState.Pending) {
                    // The pending panel shows the stored purchase, and its retry action launches
                    // `retryPendingPurchase` in `coroutineScope`.
                    PendingSupporterPanel(
                        supporterPanel.purchase,
                        { retryPendingPurchase(coroutineScope, billingMonitor) },
                    )
                } else {
                    // The fallback covers demo mode without the demo supporter flag, and non-demo
                    // billing states that none of the branches above matched.
                    val accentColor = AmberPalette.accent
                    val plans = billingPlans.value
                    // The join and learn callbacks get identical arguments. `isSignedInState` and
                    // `authState` are passed as holders, so the helpers can read their values at
                    // click time rather than values captured during composition.
                    SupporterOptions(
                        {
                            joinSupporters(
                                isDemoMode,
                                membershipController,
                                source,
                                isSignedInState,
                                authState,
                                showMembershipSheet,
                            )
                        },
                        {
                            learnAboutSupporters(
                                isDemoMode,
                                membershipController,
                                source,
                                isSignedInState,
                                authState,
                                showMembershipSheet,
                            )
                        },
                        plans,
                        onClose,
                        source,
                        accentColor = accentColor,
                    )
                }
            } else {
                // With membership disabled, this page uses `billingStateSnapshot` instead of the
                // `billingState` parameter used by the branch above.
                val billingSnapshot = billingStateSnapshot.value
                val signedOut = authState.value as? AuthState.SignedOut
                val accountId = (authState.value as? AuthState.ActiveSession)?.accountId
                // `isAuthBusy` is false when there is no `authScreenState`, so the account actions
                // never start out in a busy state in that case.
                val isAuthBusy = authScreenState?.isLoading ?: false
                val accountActions = SubscriptionAccountActions(
                    isAuthBusy,
                    { refreshAccountStatus(authViewModel, feedbackSink) },
                    { openAuthDialog(authViewModel, showAuthDialog, authDialogSignUp, feedbackSink) },
                    { cancelAuthRequest(authViewModel) },
                )
                // The header appears only for an active session with a non-null `accountEmail`. A
                // session without an account email, or any non-session state, passes null as
                // `accountHeader`.
                val sessionWithEmail = (authState.value as? AuthState.ActiveSession)
                    ?.takeIf { it.accountEmail != null }
                val accountHeader: (@Composable () -> Unit)? = if (sessionWithEmail == null) {
                    null
                } else {
                    { AccountEmailHeader(sessionWithEmail, emailVerification, showVerifyEmailDialog) }
                }
                // The positional lambdas each wrap one billing or auth helper. Several of them
                // launch into `coroutineScope`, so that work is tied to this composition's scope.
                SettingsSubscriptionPage(
                    billingSnapshot,
                    { openRegistration(authViewModel, showAuthDialog, authDialogSignUp) },
                    { launchPurchase(billingMonitor, purchaseInProgress, purchaseMessage, purchaseError) },
                    { restorePurchases(coroutineScope, billingMonitor) },
                    { manageSubscription(coroutineScope, billingMonitor) },
                    { openBillingHistory(billingMonitor) },
                    { refreshBilling(billingMonitor, coroutineScope) },
                    { cancelSubscription(coroutineScope, billingMonitor) },
                    signedOut = signedOut,
                    accountId = accountId,
                    accountActions = accountActions,
                    onOpenAccount = { openAccountPage(viewModel) },
                    accountHeader = accountHeader,
                )
            }
        }

        // Every `State` value is read once at the top of this branch, so a change to any of them
        // recomposes the whole library page.
        SettingsDestination.Library2 -> {
            val advancedVisible = showAdvancedLibrary.value
            // `autoImportSetting` is null unless `tracksExperimental` is true. For example, with
            // `tracksExperimental` false and `autoImportEnabled` true, `autoImport` is still null.
            val autoImportValue = autoImportEnabled.value
            val autoImportSetting = if (tracksExperimental) autoImportValue else null
            // The session is ready only when it is connected and has no error, so a connected
            // session that carries an error counts as not ready.
            val session = browserSession.value
            renderLibrary(
                reusePreviousData = reusePreviousData.value,
                onToggleReusePreviousData = { value ->
                    setReusePreviousData(preferenceRepository, reusePreviousData, value)
                },
                clearCacheOnImport = clearCacheOnImport.value,
                onToggleClearCacheOnImport = { value ->
                    setClearCacheOnImport(preferenceRepository, clearCacheOnImport, value)
                },
                watchFolders = watchFolders.value,
                onToggleWatchFolders = { value ->
                    setWatchFolders(preferenceRepository, onWatchFoldersChanged, watchFolders, value)
                },
                isScanning = isScanning.value,
                scanOnLaunch = scanOnLaunch.value,
                hasPendingMembership = hasPendingMembership,
                membershipEnabled = membershipEnabled.value,
                onToggleScanOnLaunch = { value -> setScanOnLaunch(preferenceRepository, scanOnLaunch, value) },
                onRequestSupporter = { requestSupporterFeature(membershipController, authState, showMembershipSheet) },
                hasLibraryAccess = hasLibraryAccess.value,
                groupByAlbumArtist = groupByAlbumArtist.value,
                onToggleGroupByAlbumArtist = { value ->
                    setGroupByAlbumArtist(preferenceRepository, groupByAlbumArtist, value)
                },
                libraryLayout = libraryLayout.value,
                scanSettings = libraryScanSettings,
                autoImport = autoImportSetting,
                onToggleAutoImport = { value -> setAutoImportEnabled(preferenceRepository, autoImportEnabled, value) },
                browserSessionStatus = session.status,
                browserSessionReady = session.isConnected && session.error == null,
                onRebuildIndex = libraryMaintenance::rebuildIndex,
                showAdvanced = advancedVisible,
                onOpenHelp = navigator::openLibraryHelp,
            )
        }

        // Dialog flags and the busy and error holders are passed into each helper, which lets
        // those helpers drive the picker, the confirm dialogs and the progress state. A chosen
        // path goes to `onDatabasePathChosen` with `pendingDatabasePath` and `showDatabaseConfirm`
        // rather than being imported directly.
        SettingsDestination.Database -> {
            SettingsDatabasePage(
                { openDatabasePicker(showDatabasePicker) },
                { exportDatabase(coroutineScope, databaseViewModel, feedbackSink, databaseBusy, databaseError) },
                { confirmDatabaseReset(showResetConfirm) },
                { path: String -> onDatabasePathChosen(pendingDatabasePath, showDatabaseConfirm, path) },
                { selection -> importDatabase(coroutineScope, viewModel, databaseBusy, databaseError, selection) },
                databaseViewModel,
                preferenceRepository,
                viewModel.databaseState,
                feedbackSink,
            )
        }

        // The crash-report toggle writes through the repository together with the local
        // `MutableState`, like the library toggles.
        SettingsDestination.Privacy -> {
            renderPrivacyPage(
                crashReportsEnabled.value,
                { value -> setCrashReportsEnabled(preferenceRepository, crashReportsEnabled, value) },
                { openPrivacyPolicy() },
            )
        }

        // The signed-in flag is true only for `AuthState.ActiveSession`. The last argument comes
        // from the `LocalShellChrome` composition local and is true for every chrome except
        // `Compact`.
        SettingsDestination.BrowserExtension -> {
            SettingsBrowserExtensionPage(
                authState.value is AuthState.ActiveSession,
                browserExtensionState.value,
                SettingsBrowserExtensionActions(
                    onStartConnect = browserExtension::requestRegeneration,
                    onCodeChanged = browserExtension::invalidate,
                    onSubmitCode = browserExtension::printError,
                ),
                LocalShellChrome.current != ShellChrome.Compact,
            )
        }

        SettingsDestination.Inbox -> {
            renderInboxPage()
        }

        // Flag changes go straight to `featureFlagStore.setEnabled`, and the list comes from the
        // `featureFlags` holder, so page updates follow whatever that state emits.
        SettingsDestination.BetaFeatures -> {
            BetaFeaturesPage(
                featureFlags.value,
                authState.value is AuthState.ActiveSession,
                featureFlagStore::setEnabled,
            )
        }

        // `weight(1f, fill = true)` is only available because this function extends `ColumnScope`,
        // and it makes the About content take the column's remaining height.
        SettingsDestination.About -> {
            SettingsAboutContent(
                aboutState,
                viewModel.versionLabel,
                aboutViewModel::toggleArtworkMode,
                Modifier
                    .weight(1f, fill = true)
                    .fillMaxWidth()
                    .fillMaxHeight()
                    .testTag("ui-shell:settings:about-content"),
            )
        }

        is SettingsDestination.MusicSource -> {
            // While `removingSource` is non-null, only the removing state for that name is shown,
            // whichever source is currently selected.
            if (removingSource != null) {
                SettingsSourceRemovingState(removingSource)
            } else {
                // The `when` subject is not bound to a variable, so the destination is read again
                // and cast explicitly to reach its `MusicSource` data.
                val musicSource = destinationState.value as SettingsDestination.MusicSource
                // Removal is not performed here; the callback passes `showRemoveSourceDialog` to
                // `requestSourceRemoval`.
                val onRemoveSource = { requestSourceRemoval(showRemoveSourceDialog) }
                // The tag source model is passed only while `showTagSource` is true; otherwise
                // null is passed.
                SettingsSourceRemovingStateBox(
                    musicSource,
                    onRemoveSource,
                    onSourceAction,
                    if (showTagSource.value) tagSourceModel else null,
                    sourceStatus,
                    navigator::openSourceSettings,
                )
            }
        }
    }
}
