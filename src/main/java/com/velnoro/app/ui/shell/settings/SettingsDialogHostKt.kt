package com.velnoro.app.ui.shell.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnoro.p3.api.auth.UserTier
import com.velnoro.p3.api.billing.initialCheckoutState
import com.velnoro.app.appBuildInfo
import com.velnoro.p3.domain.billing.BillingRepository
import com.velnoro.p3.domain.core.DeviceProfile
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.links.PendingLinkRepository
import com.velnoro.p3.domain.playback.browsersession.BrowserSessionRepository
import com.velnoro.p3.domain.playback.browsersession.BrowserSessionStore
import com.velnoro.p3.domain.playback.browsersession.BrowserSessionSyncer
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.domain.update.UpdateChecker
import com.velnoro.p3.platform.auth.AuthState
import com.velnoro.p3.platform.auth.EventBus
import com.velnoro.tangle.platform.billing.BillingManager
import com.velnoro.tangle.platform.billing.Entitlement
import com.velnoro.tangle.platform.billing.PlayBillingClient
import com.velnoro.tangle.platform.billing.ProductCatalog
import com.velnoro.tangle.platform.billing.billingChannel
import com.velnoro.p3.platform.browserextension.BrowserExtensionBridge
import com.velnoro.p3.platform.features.FeatureFlags
import com.velnoro.p3.platform.features.FeatureTour
import com.velnoro.dedupe.ui.screens.settings.ScreensSettingsViewModel
import com.velnoro.app.ui.screens.sources.AccountSourceViewModel
import com.velnoro.app.ui.screens.sources.FeedSourceViewModel
import com.velnoro.app.ui.screens.sources.FolderSourceViewModel
import com.velnoro.app.ui.screens.sources.ServerSourceViewModel
import com.velnoro.app.ui.screens.sources.SourceDiscoveryViewModel
import com.velnoro.app.ui.screens.sources.SourceHealthViewModel
import com.velnoro.app.ui.screens.sources.SourcesStatusViewModel
import com.velnoro.app.ui.screens.sources.SyncScheduleViewModel
import com.velnoro.p3.ui.screens.sources.archive.ArchiveSourceViewModel
import com.velnoro.p3.ui.screens.sources.backup.BackupSourceViewModel
import com.velnoro.p3.ui.screens.sources.connect.ConnectSourceViewModel
import com.velnoro.p3.ui.shell.about.AboutState
import com.velnoro.p3.ui.shell.about.AboutViewModel
import com.velnoro.p3.ui.shell.about.isSelfUpdateSupported
import com.velnoro.payments.ui.shell.membership.DemoSession
import com.velnoro.payments.ui.shell.membership.MembershipController
import com.velnoro.payments.ui.shell.membership.MembershipPrompt
import com.velnoro.app.ui.shell.onboarding.MembershipSyncCoordinator
import com.velnoro.p3.ui.shell.settings.events.collectEach
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import org.koin.core.qualifier.named

/**
 * Hosts the settings dialog. It gathers the view models, flows and dialog flags that the settings
 * screens need and passes them all to SettingsDialogContent, so the screens share one set of state
 * owned here. Dialog flags live in remember and are lost when this host leaves composition.
 */
@Composable
internal fun SettingsDialogHost(
    vm: SettingsViewModel,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    onOauthDeviceFlowEnabledChange: (Boolean) -> Unit = {},
    screenSettingsVm: ScreensSettingsViewModel = koinInject(),
    featureFlags: FeatureFlags = koinInject(),
    aboutState: AboutState = AboutState(),
    isFullVersion: Boolean = false,
    onTagIgnored: (Tag) -> Unit = {},
) {
    val aboutViewModel: AboutViewModel = koinInject()
    val liveSyncViewModel: LiveSyncViewModel = koinInject()
    val serverSourceViewModel: ServerSourceViewModel = koinInject()
    val sourceDiscoveryViewModel: SourceDiscoveryViewModel = koinInject()
    val folderSourceViewModel: FolderSourceViewModel = koinInject()
    val sourcesStatusViewModel: SourcesStatusViewModel = koinInject()
    val accountSourceViewModel: AccountSourceViewModel = koinInject()
    val feedSourceViewModel: FeedSourceViewModel = koinInject()
    val backgroundSyncService: BackgroundSyncService = koinInject()
    val connectSourceViewModel: ConnectSourceViewModel = koinInject()
    val archiveSourceViewModel: ArchiveSourceViewModel = koinInject()
    val backupSourceViewModel: BackupSourceViewModel = koinInject()
    val syncScheduleViewModel: SyncScheduleViewModel = koinInject()
    val sourceHealthViewModel: SourceHealthViewModel = koinInject()
    val settingsCoordinator: SettingsCoordinator = koinInject()
    val allFlags = featureFlags.flags.collectAsState()
    val billingManager: BillingManager = koinInject()
    val playBillingClient: PlayBillingClient = koinInject()
    val updateChecker: UpdateChecker = koinInject()
    val destination = vm.destination.collectAsState()
    val entitlementState = billingManager.entitlement.collectAsState()

    val signInStarted = remember { mutableStateOf(false) }
    val showSignInDialog = remember { mutableStateOf(false) }
    val membershipPrompt = remember { MembershipPrompt() }
    val signInErrorMessage = remember { mutableStateOf<String?>(null) }
    val showPendingLinkDialog = remember { mutableStateOf(false) }
    val pendingLink = remember { mutableStateOf<String?>(null) }

    // An incoming link is consumed once and then shown in its own dialog
    val pendingLinkRepository: PendingLinkRepository = koinInject()
    val incomingLink = pendingLinkRepository.pendingLink.collectAsState()
    // Keyed on the link value, so each distinct link runs this once. It is consumed before being
    // copied into local state, so the dialog keeps showing it after the repository clears it. A
    // null value means nothing is pending, and the effect returns without touching the open
    // dialog.
    LaunchedEffect(incomingLink.value) {
        val link = incomingLink.value ?: return@LaunchedEffect
        pendingLinkRepository.consume(link)
        pendingLink.value = link
        showPendingLinkDialog.value = true
    }

    val showCheckoutDialog = remember { mutableStateOf(false) }
    val checkoutState = remember { mutableStateOf(initialCheckoutState()) }
    val pendingScrollTarget = vm.pendingScrollTarget.collectAsState()
    val statusMessage = vm.statusMessage.collectAsState()
    val liveSyncState = liveSyncViewModel.uiState.collectAsState()
    val liveSyncActions = remember(liveSyncViewModel) {
        LiveSyncActions(
            liveSyncViewModel::undo,
            { liveSyncViewModel.undoAll() },
            liveSyncViewModel::review,
            liveSyncViewModel::dismissMessage,
        )
    }

    val sourcesStatus = sourcesStatusViewModel.uiState.collectAsState()
    val accountSourceState = accountSourceViewModel.uiState.collectAsState()
    val folderSourceState = folderSourceViewModel.uiState.collectAsState()
    val feedSourceState = feedSourceViewModel.uiState.collectAsState()
    val serverSourceState = serverSourceViewModel.uiState.collectAsState()
    val connectSourceState = connectSourceViewModel.uiState.collectAsState()
    val archiveSourceState = archiveSourceViewModel.uiState.collectAsState()
    val backupSourceState = backupSourceViewModel.uiState.collectAsState()
    val sourceDiscoveryState = sourceDiscoveryViewModel.uiState.collectAsState()
    val syncScheduleState = syncScheduleViewModel.uiState.collectAsState()
    val sourceHealthState = sourceHealthViewModel.uiState.collectAsState()

    val sourcesRefreshRequests = remember { mutableIntStateOf(0) }
    val showSourcesRefreshNotice = remember { mutableStateOf(false) }
    val isNestedSheetOpen = remember { mutableStateOf(false) }
    val nestedSheetDismiss = remember { mutableStateOf<(() -> Unit)?>(null) }
    val advancedSettingsEnabled = featureFlags.advancedSettingsEnabled.collectAsState()

    val preferences = screenSettingsVm.preferences
    val screenActions = screenSettingsVm.screenActions
    val feedbackReporter = screenSettingsVm.feedbackReporter
    val deviceSettings = screenSettingsVm.deviceSettings
    val coroutineScope = rememberCoroutineScope()
    val authViewModel = remember { screenSettingsVm.createAuthComponent(coroutineScope) }
    val authSessionManager = screenSettingsVm.authSessionManager
    val tierRepository = screenSettingsVm.tierRepository
    // Built only when the auth component, session manager and tier repository all exist. Otherwise
    // it is null and nothing is started. The nullable properties are read again inside the block
    // so that the values passed in are the ones that were null-checked.
    val membershipSync = remember(authViewModel, authSessionManager, tierRepository, playBillingClient, coroutineScope) {
        val sessionManager = screenSettingsVm.authSessionManager
        val tiers = screenSettingsVm.tierRepository
        if (authViewModel != null && sessionManager != null && tiers != null) {
            MembershipSyncCoordinator(authViewModel, playBillingClient, sessionManager, tiers, coroutineScope)
        } else {
            null
        }
    }
    // Starts the coordinator on entry and stops it on leave or on replacement. When the remember
    // keys produce a new instance, the old one is stopped before the new one starts, so two
    // coordinators never run at once.
    DisposableEffect(membershipSync) {
        membershipSync?.start()
        onDispose { membershipSync?.stop() }
    }

    val productCatalog: ProductCatalog = koinInject()
    val products = productCatalog.products.collectAsState()
    LaunchedEffect(productCatalog) {
        productCatalog.load()
    }
    // A forced reload that ignores any cached catalog. The first load above runs once per catalog
    // instance.
    val reloadProducts: () -> Unit = {
        coroutineScope.launch { productCatalog.load(forceRefresh = true) }
    }

    val billingRepository: BillingRepository = koinInject()
    val billingEventBus: EventBus = koinInject(named("billingEventStream"))
    val membershipSessionManager = screenSettingsVm.authSessionManager
    // Null when there is no session manager. Sign-in and session refresh go through lambdas, so a
    // null authViewModel does not block creation: refresh then reports false and sign-in does
    // nothing.
    val membershipController = remember(
        billingManager, playBillingClient, membershipSessionManager, authViewModel, coroutineScope
    ) {
        val sessionManager = screenSettingsVm.authSessionManager
        if (sessionManager != null) {
            MembershipController(
                billingManager,
                playBillingClient,
                sessionManager,
                screenSettingsVm.tierRepository,
                { authViewModel?.refreshSession() ?: false },
                billingRepository,
                coroutineScope,
                billingEventBus,
                { authViewModel?.beginSignIn(true) },
                productCatalog,
            )
        } else {
            null
        }
    }
    val authUiState = authViewModel?.uiState?.collectAsState()?.value

    val signInRequested = vm.signInRequested.collectAsState().value
    // Runs only when the request flag changes. The request is marked handled only after sign-in
    // has begun, so a request made while authViewModel is null stays pending and is not dropped.
    // Any earlier error text is cleared first so an old failure is not shown against the new
    // attempt.
    LaunchedEffect(signInRequested) {
        if (signInRequested && authViewModel != null) {
            signInErrorMessage.value = null
            authViewModel.beginSignIn(true)
            signInStarted.value = true
            vm.onSignInRequestHandled()
        }
    }

    val usernameViewModel = remember { screenSettingsVm.createOAuthComponent(coroutineScope) }
    val showUsernameDialog = remember { mutableStateOf(false) }

    // The editable copies are re-read whenever the stored settings change
    val settingsVersion = preferences.settingsVersion().collectAsState(initial = 0L).value
    // These editable copies are rebuilt whenever settingsVersion changes. A stored change made
    // elsewhere therefore replaces any unsaved edit held here. The flow starts at 0L, so the first
    // stored version triggers one rebuild.
    val syncInterval = remember(settingsVersion) { mutableStateOf(preferences.syncInterval()) }
    val themeMode = remember(settingsVersion) { mutableStateOf(preferences.themeMode()) }
    val language = remember(settingsVersion) { mutableStateOf(preferences.language()) }
    val startPage = remember(settingsVersion) { mutableStateOf(preferences.startPage()) }
    val playbackSpeed = remember(settingsVersion) { mutableStateOf(preferences.playbackSpeed()) }
    // Unlike the copies above, this one is not keyed on settingsVersion. It keeps the value read
    // on first composition until the host leaves composition.
    val autoplay = remember { mutableStateOf(preferences.autoplay()) }
    val selfUpdateSupported = isSelfUpdateSupported(appBuildInfo().flavor, billingChannel())
    // Reads false wherever this build and billing channel cannot update themselves, whatever the
    // stored preference says.
    val autoUpdateEnabled = remember { mutableStateOf(selfUpdateSupported && preferences.autoUpdateEnabled()) }
    // The flow is remembered per checker, so recomposition does not create a new one and restart
    // the collection at false.
    val updateAvailable = remember(updateChecker) { updateChecker.updateAvailable() }.collectAsState(initial = false)

    val syncAvailable = featureFlags.syncAvailable.collectAsState()
    val syncEnabled = featureFlags.syncEnabled.collectAsState()
    val browserSessionsEnabled = featureFlags.browserSessionsEnabled.collectAsState()
    val browserSessionStore: BrowserSessionStore = koinInject()
    val browserSessionSyncer: BrowserSessionSyncer = koinInject()
    val browserSessionRepository: BrowserSessionRepository = koinInject()
    val browserSessions = remember(browserSessionRepository, browserSessionStore, browserSessionSyncer, coroutineScope) {
        BrowserSessionController(
            browserSessionRepository,
            browserSessionStore,
            browserSessionSyncer,
            coroutineScope,
            Dispatchers.Default,
        )
    }
    val browserSessionState = browserSessions.uiState.collectAsState()
    // Pushes the flag on start and on every change, so the controller follows the feature flag
    // while shown.
    LaunchedEffect(browserSessions, browserSessionsEnabled.value) {
        browserSessions.setEnabled(browserSessionsEnabled.value)
    }
    val syncControlsVisible = syncEnabled.value && syncAvailable.value

    val featureTour: FeatureTour = koinInject()
    val featureTourState = featureTour.uiState.collectAsState()
    val browserExtensionBridge: BrowserExtensionBridge = koinInject()
    val browserExtensionStatus = remember(browserExtensionBridge, coroutineScope) {
        BrowserExtensionStatusController(browserExtensionBridge, {}, coroutineScope)
    }
    val browserExtensionState = browserExtensionStatus.uiState.collectAsState()

    // When there is no session manager, the state stays at Unknown for the whole time this host is
    // shown.
    val authState: State<AuthState> = screenSettingsVm.authSessionManager?.state?.collectAsState()
        ?: remember { mutableStateOf<AuthState>(AuthState.Unknown) }
    val isDemoMode = authViewModel?.isDemoMode() ?: false
    val demoSignedIn = DemoSession.signedIn.collectAsState()
    val demoSession = DemoSession.account.collectAsState()
    // In demo mode the email comes from the demo session and is null when demo is signed out.
    // Otherwise it is present only for a SignedIn state.
    val accountEmail = if (isDemoMode) {
        if (demoSignedIn.value) "demo@example.invalid" else null
    } else {
        (authState.value as? AuthState.SignedIn)?.email
    }
    val tierState: State<UserTier?> = screenSettingsVm.tierRepository?.tier?.collectAsState()
        ?: remember { mutableStateOf<UserTier?>(null) }
    // The tier from the repository takes priority. The tier carried by the signed-in state is used
    // only while the repository has no value yet. isPaid is false when neither is known.
    val tier = tierState.value ?: (authState.value as? AuthState.SignedIn)?.tier
    val isPaid = tier == UserTier.PAID
    val entitlement = billingManager.resolveEntitlement(
        (authState.value as? AuthState.SignedIn)?.accountId,
        entitlementState.value,
    )

    val authEventBus: EventBus = koinInject()
    // Restarts on every destination change. Leaving Membership cancels this collection, so the
    // billing refresh on auth events happens only while that page is shown.
    LaunchedEffect(destination.value) {
        if (destination.value != SettingsDestination.Membership) {
            return@LaunchedEffect
        }
        collectEach(authEventBus.events) { billingManager.refresh() }
    }
    LaunchedEffect(billingManager) {
        billingManager.events.collect { event -> feedbackReporter.onBillingEvent(event) }
    }
    // Refreshes billing on entering Membership, or on Account once signed in. It also runs again
    // when the auth state changes while one of these pages is open. The browser extension status
    // is refreshed only when signed in, on its own page.
    LaunchedEffect(destination.value, authState.value) {
        if (destination.value == SettingsDestination.Membership ||
            (destination.value == SettingsDestination.Account && authState.value is AuthState.SignedIn)
        ) {
            billingManager.refresh()
        }
        if (destination.value == SettingsDestination.BrowserExtension && authState.value is AuthState.SignedIn) {
            browserExtensionStatus.refresh()
        }
    }

    val showResetDialog = remember { mutableStateOf(false) }
    val showExportDialog = remember { mutableStateOf(false) }
    val showImportDialog = remember { mutableStateOf(false) }
    val importText = remember { mutableStateOf("") }
    val isImporting = remember { mutableStateOf(false) }
    val showDeleteAccountDialog = remember { mutableStateOf(false) }
    val deleteAccountError = remember { mutableStateOf<String?>(null) }
    val showFeedbackDialog = remember { mutableStateOf(false) }

    // The counter starts at 0 and only goes up, so the initial run shows no notice and every later
    // request shows it again.
    LaunchedEffect(sourcesRefreshRequests.intValue) {
        if (sourcesRefreshRequests.intValue > 0) {
            showSourcesRefreshNotice.value = true
        }
    }

    // True while any modal, nested sheet or sign-in flow is up. signInStarted counts as well, so
    // the content treats an external sign-in as blocking.
    val isAnyDialogOpen = showResetDialog.value || showDeleteAccountDialog.value || showExportDialog.value ||
        showImportDialog.value || showFeedbackDialog.value || showSourcesRefreshNotice.value ||
        isNestedSheetOpen.value || showPendingLinkDialog.value || showCheckoutDialog.value ||
        signInStarted.value || showSignInDialog.value

    val sourcesOverview = rememberSourcesOverview(
        sourceDiscoveryViewModel,
        sourcesStatusViewModel,
        accountSourceViewModel,
        folderSourceViewModel,
        feedSourceViewModel,
        serverSourceViewModel,
        connectSourceViewModel,
        archiveSourceViewModel,
        backupSourceViewModel,
        syncScheduleViewModel,
        sourceHealthViewModel,
    )
    // The initial value is computed synchronously from the current state, so the first frame does
    // not show an empty type set. distinctUntilChanged avoids recomposing when both inputs change
    // without altering the result.
    val liveSyncTypes = remember(backgroundSyncService) {
        combine(backgroundSyncService.syncState, backgroundSyncService.sourceInfos) { syncState, sourceInfos ->
            liveSyncSourceTypes(syncState, sourceInfos.keys)
        }.distinctUntilChanged()
    }.collectAsState(
        initial = liveSyncSourceTypes(
            backgroundSyncService.syncState.value,
            backgroundSyncService.sourceInfos.value.keys,
        )
    )
    val isSyncRunning = remember(backgroundSyncService) { backgroundSyncService.isRunningFlow() }
        .collectAsState(initial = backgroundSyncService.isRunning())

    val sourcesState = SourcesSectionState(
        sourcesStatus.value,
        sourceDiscoveryState.value,
        accountSourceState.value,
        folderSourceState.value,
        feedSourceState.value,
        serverSourceState.value,
        connectSourceState.value,
        archiveSourceState.value,
        backupSourceState.value,
        syncScheduleState.value,
        sourceHealthState.value,
        sourcesOverview.summary,
        liveSyncTypes.value,
        isSyncRunning.value,
    )
    val sourceActions = SourcesSectionActions(
        { sourcesStatusViewModel.refresh() },
        { sourcesRefreshRequests.intValue++ },
        { source: SettingsDestination.Source ->
            connectSource(
                accountSourceViewModel, folderSourceViewModel, feedSourceViewModel,
                serverSourceViewModel, connectSourceViewModel, archiveSourceViewModel, source,
            )
        },
        { source: SettingsDestination.Source ->
            disconnectSource(
                accountSourceViewModel, folderSourceViewModel, feedSourceViewModel,
                serverSourceViewModel, connectSourceViewModel, archiveSourceViewModel, source,
            )
        },
        { source: SettingsDestination.Source ->
            syncSource(
                accountSourceViewModel, folderSourceViewModel, feedSourceViewModel,
                serverSourceViewModel, connectSourceViewModel, archiveSourceViewModel, source,
            )
        },
        { sourceDiscoveryViewModel.refresh() },
        { backupSourceViewModel.refresh() },
        { syncScheduleViewModel.refresh() },
    )
    val baseHeader = settingsHeaderFor(destination.value, sourcesState, sourceActions)

    val activeSourceTypes = backgroundSyncService.activeSourceTypes.collectAsState()
    // A source page gets its own header only while that source type is active. Otherwise the title
    // is null and the normal header is kept.
    val sourceHeaderTitle = (destination.value as? SettingsDestination.Source)
        ?.takeIf { activeSourceTypes.value.contains(sourceTypeFor(it)) }
        ?.let { headerFor(it) }
        ?.title

    val membershipEnabled = featureFlags.membershipEnabled.collectAsState()
    // Paid users and demo mode get the membership prompt. Signed-out users start sign-in directly
    // when membership is on and an auth component exists. Every other case falls back to the
    // sign-in dialog.
    val onMembershipClick: () -> Unit = {
        when {
            isPaid || isDemoMode -> membershipPrompt.show()
            membershipEnabled.value && authViewModel != null && authState.value !is AuthState.SignedIn -> {
                signInErrorMessage.value = null
                authViewModel.beginSignIn(true)
                signInStarted.value = true
            }
            else -> showSignInDialog.value = true
        }
    }

    // Refreshing counts as signed in here, so a token refresh in progress does not start a new
    // sign-in prompt.
    val isSignedOut = authState.value !is AuthState.SignedIn && authState.value !is AuthState.Refreshing
    // Prompting stops as soon as sign-in has started or the sign-in dialog is open. The
    // LaunchedEffect below fires only when this turns true, so it starts one sign-in per
    // false-to-true change, not one per recomposition.
    val shouldPromptSignIn = membershipEnabled.value && !isDemoMode && isSignedOut &&
        destination.value == SettingsDestination.Account && !signInStarted.value && !showSignInDialog.value
    LaunchedEffect(shouldPromptSignIn) {
        if (shouldPromptSignIn) {
            authViewModel?.beginSignIn(true)
        }
    }
    // With membership off, the Account page is not a valid place to be, so navigation is moved to
    // Membership instead.
    LaunchedEffect(membershipEnabled.value, destination.value) {
        if (!membershipEnabled.value && destination.value == SettingsDestination.Account) {
            vm.navigateTo(SettingsDestination.Membership)
        }
    }

    // The Membership page gets a wide header without a back button until the entitlement is active
    // outside demo mode. An active source header takes the full screen and drops the subtitle and
    // actions.
    val header = if (membershipEnabled.value && destination.value == SettingsDestination.Membership) {
        if (!isDemoMode && entitlement is Entitlement.Active) {
            baseHeader.copy(title = "My perks")
        } else {
            baseHeader.copy(title = "My perks", showBackButton = false, maxWidth = 960.dp)
        }
    } else if (sourceHeaderTitle != null) {
        baseHeader.copy(subtitle = "", showBackButton = false, fullScreen = true, actions = emptyList())
    } else {
        baseHeader
    }

    val deviceProfile = DeviceProfile.current()
    val experimentalSourcesEnabled = featureFlags.experimentalSourcesEnabled.collectAsState()
    val debugMenuEnabled = featureFlags.debugMenuEnabled.collectAsState()
    // The entries are recomputed only when a key changes. deviceProfile is read on each
    // composition and used as a key, so a profile change also rebuilds the list.
    val settingsEntries = remember(
        advancedSettingsEnabled.value, experimentalSourcesEnabled.value, sourcesOverview.statuses, deviceProfile
    ) {
        visibleSettingsEntries(
            advancedSettingsEnabled.value,
            sourcesOverview.statuses,
            experimentalSourcesEnabled.value,
            deviceProfile,
        )
    }
    // The Experimental source page is left for Sources once its flag turns off, so the user is
    // never stranded on a hidden entry.
    LaunchedEffect(experimentalSourcesEnabled.value, destination.value) {
        if (!experimentalSourcesEnabled.value && destination.value == SettingsDestination.Source.Experimental) {
            vm.navigateTo(SettingsDestination.Sources)
        }
    }

    LaunchedEffect(Unit) {
        screenSettingsVm.refresh()
    }
    // Tells the view model the dialog closed whenever this host leaves composition, including when
    // it is removed without a call to onDismiss.
    DisposableEffect(Unit) {
        onDispose { vm.onDialogClosed() }
    }
    LaunchedEffect(destination.value) {
        if (destination.value == SettingsDestination.About) {
            aboutViewModel.refresh()
        }
    }

    Box(modifier = modifier) {
        SettingsDialogLayout(
            { isNestedSheetOpen.value = it },
            { nestedSheetDismiss.value = it },
        ) {
            SettingsDialogContent(
                sourcesRefreshRequests = sourcesRefreshRequests,
                liveSyncSourceTypes = liveSyncTypes,
                vm = vm,
                onDismiss = onDismiss,
                header = header,
                isAnyDialogOpen = isAnyDialogOpen,
                pendingScrollTarget = pendingScrollTarget,
                isFullVersion = isFullVersion,
                syncControlsVisible = syncControlsVisible,
                settingsEntries = settingsEntries,
                advancedSettingsEnabled = advancedSettingsEnabled,
                featureTourState = featureTourState,
                debugMenuEnabled = debugMenuEnabled,
                membershipEnabled = membershipEnabled,
                entitlement = entitlement,
                isPaid = isPaid,
                isDemoMode = isDemoMode,
                authViewModel = authViewModel,
                screenSettingsVm = screenSettingsVm,
                feedbackReporter = feedbackReporter,
                shouldPromptSignIn = shouldPromptSignIn,
                membershipPrompt = membershipPrompt,
                accountEmail = accountEmail,
                reloadProducts = reloadProducts,
                coroutineScope = coroutineScope,
                billingManager = billingManager,
                demoSignedIn = demoSignedIn,
                authState = authState,
                authUiState = authUiState,
                browserSessions = browserSessions,
                themeMode = themeMode,
                preferences = preferences,
                language = language,
                onOauthDeviceFlowEnabledChange = onOauthDeviceFlowEnabledChange,
                startPage = startPage,
                playbackSpeed = playbackSpeed,
                liveSyncActions = liveSyncActions,
                screenActions = screenActions,
                syncInterval = syncInterval,
                browserExtensionStatus = browserExtensionStatus,
                featureTour = featureTour,
                aboutState = aboutState,
                aboutViewModel = aboutViewModel,
                sourceHeaderTitle = sourceHeaderTitle,
                onTagIgnored = onTagIgnored,
                settingsCoordinator = settingsCoordinator,
                liveSyncViewModel = liveSyncViewModel,
                destination = destination,
                demoSession = demoSession,
                signInErrorMessage = signInErrorMessage,
                signInStarted = signInStarted,
                usernameViewModel = usernameViewModel,
                showUsernameDialog = showUsernameDialog,
                onMembershipClick = onMembershipClick,
                showSignInDialog = showSignInDialog,
                checkoutState = checkoutState,
                showCheckoutDialog = showCheckoutDialog,
                products = products,
                entitlementState = entitlementState,
                showPendingLinkDialog = showPendingLinkDialog,
                statusMessage = statusMessage,
                syncAvailable = syncAvailable,
                updateAvailable = updateAvailable,
                autoplay = autoplay,
                liveSyncState = liveSyncState,
                autoUpdateEnabled = autoUpdateEnabled,
                selfUpdateSupported = selfUpdateSupported,
                browserSessionState = browserSessionState,
                showResetDialog = showResetDialog,
                importText = importText,
                showImportDialog = showImportDialog,
                showExportDialog = showExportDialog,
                deleteAccountError = deleteAccountError,
                showDeleteAccountDialog = showDeleteAccountDialog,
                browserExtensionState = browserExtensionState,
                showFeedbackDialog = showFeedbackDialog,
                allFlags = allFlags,
                membershipSync = membershipSync,
                membershipController = membershipController,
                productCatalog = productCatalog,
                playBillingClient = playBillingClient,
                deviceSettings = deviceSettings,
                sourcesStatusViewModel = sourcesStatusViewModel,
                pendingLink = pendingLink,
                isImporting = isImporting,
                showSourcesRefreshNotice = showSourcesRefreshNotice,
                isNestedSheetOpen = isNestedSheetOpen,
                nestedSheetDismiss = nestedSheetDismiss,
            )
        }
    }
}
