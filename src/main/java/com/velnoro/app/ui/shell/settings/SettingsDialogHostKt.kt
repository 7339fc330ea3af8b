/*
 * Builds the Compose settings dialog: a sidebar of settings destinations beside the page for the
 * selected destination, with that page's header above it. SettingsDialogHost injects the shared
 * services through Koin. It keeps editable copies of three stored preferences and the restore and
 * delete flags in remember, and passes all of them to settingsDialogContent, which picks the page
 * body by destination. For source destinations, settingsPageHeader turns the eleven source view
 * models' states into the header and its actions. collectSettingsSourceStatusSnapshot derives each
 * source's sidebar marker and retained flag from those same view models. The restore and delete
 * modals are composed after the dialog and are driven only by the host's flags, which the Database
 * page sets.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.velnoro.app.BrowserLauncher
import com.velnoro.app.ui.auth.AuthViewModel
import com.velnoro.dedupe.ui.screens.settings.DeleteAllDataModal
import com.velnoro.dedupe.ui.screens.settings.RestoreFromBackupModal
import com.velnoro.dedupe.ui.screens.settings.StorageSettingsController
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.platform.auth.AuthSession
import com.velnoro.p3.platform.auth.AuthState
import com.velnoro.p3.platform.backup.BackupService
import com.velnoro.p3.platform.features.BetaFeature
import com.velnoro.p3.platform.features.DevOptionsFlag
import com.velnoro.p3.platform.features.DevOptionsStore
import com.velnoro.p3.platform.features.FeatureFlags
import com.velnoro.p3.platform.features.ReleaseChannel
import com.velnoro.p3.ui.shell.settings.actions.SettingsBetaFeaturesPage
import com.velnoro.p3.ui.shell.settings.actions.SettingsBrowserExtensionActions
import com.velnoro.p3.ui.shell.settings.actions.SettingsBrowserExtensionPage
import com.velnoro.mobile.ui.shell.host.CompactBackChevron
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleBareDialog
import com.velnoro.p3.ui.designsystem.components.TanglePageHeader
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.shell.about.AboutState
import com.velnoro.p3.ui.shell.auth.RegistrationDialog
import com.velnoro.p3.ui.shell.about.AboutViewModel
import com.velnoro.p3.ui.shell.about.SettingsAboutContent
import com.velnoro.p3.ui.shell.settings.actions.RenameUsernameDialog
import com.velnoro.p3.ui.shell.settings.actions.MembershipActions
import com.velnoro.p3.ui.shell.settings.actions.SettingsAccountPage
import com.velnoro.p3.ui.shell.settings.actions.buildAccountPageState
import com.velnoro.p3.ui.shell.settings.actions.summarizeMembership
import com.velnoro.tangle.platform.billing.BillingEvents
import com.velnoro.tangle.platform.billing.BillingState
import com.velnoro.tangle.platform.billing.BillingEventSource
import com.velnoro.tangle.platform.billing.BillingGateway
import com.velnoro.app.ui.shell.onboarding.OnboardingVoucherViewModel
import com.velnoro.payments.ui.shell.membership.BecomeSupporterDialog
import com.velnoro.payments.ui.shell.membership.MembershipViewModel
import com.velnoro.payments.ui.shell.membership.SupporterDialogViewModel
import androidx.compose.runtime.DisposableEffect
import org.koin.compose.getKoin
import com.velnoro.p3.ui.shell.settings.actions.SettingsSubscriptionPage
import com.velnoro.p3.ui.shell.settings.actions.SettingsDatabasePage
import com.velnoro.p3.ui.shell.settings.actions.SettingsSourcePageHost
import com.velnoro.dedupe.ui.screens.settings.SettingsViewModel as DedupeSettingsViewModel
import com.velnoro.p3.ui.shell.settings.actions.SettingsLibraryPage
import com.velnoro.p3.ui.shell.settings.actions.renderInboxPage
import com.velnoro.p3.ui.shell.settings.actions.renderPrivacyPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.velnoro.p3.api.billing.ManageKind
import org.koin.compose.koinInject
import org.koin.core.qualifier.named
import androidx.compose.runtime.getValue
import com.velnoro.app.ui.shell.settings.SettingsDestination.MusicSource
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.hasFileFormat
import com.velnoro.app.ui.screens.sources.SourcesViewModel as BandcampSourceViewModel
import com.velnoro.app.ui.screens.sources.SpotifyCsvSourceViewModel
import com.velnoro.app.ui.screens.sources.SpotifySourceViewModel
import com.velnoro.app.ui.screens.sources.YouTubeSourceViewModel
import com.velnoro.app.ui.screens.sources.FilesSourceViewModel
import com.velnoro.app.ui.screens.sources.SoundcloudSourceViewModel
import com.velnoro.app.ui.shell.library.kindOfType
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.platform.sync.SyncState
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.tokens.DesignColors.DarkTheme.DarkPrimary
import com.velnoro.p3.ui.screens.sources.DialogController as RekordboxSourceViewModel
import com.velnoro.p3.ui.screens.sources.SourcesViewModel as DiscogsSourceViewModel
import com.velnoro.p3.ui.screens.sources.injection.AppleMusicViewModel
import com.velnoro.p3.ui.screens.sources.itunes.ITunesSourceViewModel
import com.velnoro.p3.ui.screens.sources.tidal.TidalSourcesViewModel
import com.velnoro.p3.ui.shell.settings.rememberSourceReconnectActions

/**
 * Hosts the settings dialog: the settings destinations in the sidebar beside the selected page
 * under its header. It gathers the services and dialog flags that the settings pages need and
 * hands them to [settingsDialogContent], so the pages share one set of state owned here. Dialog
 * flags live in remember and are lost when this host leaves composition.
 */
@Composable
internal fun SettingsDialogHost(
    vm: SettingsViewModel,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    featureFlags: FeatureFlags = koinInject(),
    aboutState: AboutState = AboutState(),
) {
    // Injected here rather than inside the About branch, so the effect below can refresh this same
    // instance when About is selected and the content receives it too.
    val aboutViewModel: AboutViewModel = koinInject()
    val preferences: PreferencesRepository = koinInject()
    val storage: StorageSettingsController = koinInject()
    val backupService: BackupService = koinInject()
    val feedbackSink: FeedbackSink = koinInject()
    val session: AuthSession = koinInject()
    // The version label is resolved from Koin by the "appVersion" qualifier and shown unchanged on
    // the About page.
    val appVersion: String = koinInject(named("appVersion"))
    // The State itself is handed down, not its value, so settingsDialogContent reads it in its own
    // scope and recomposes when the selection changes.
    val destination = vm.selectionFlow().collectAsState()
    // Decides whether buildItems puts a Spotify entry into the sidebar's source list.
    val spotifyEnabled = featureFlags.spotifyEnabled.collectAsState()
    // Scoped to the host's composition, so a restore-from-file coroutine launched with it is
    // cancelled when the host leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // The editable copies of the stored settings the pages show.
    val reviewEverySync = remember { mutableStateOf(preferences.isMergeDialogEnabled()) }
    // Each copy is read from the repository once, on first composition. A later write to the
    // stored value by other code is not seen until the host enters composition again.
    val showFolders = remember { mutableStateOf(preferences.isShowFolders()) }
    // The crash-reports switch on the Privacy page edits this copy, and setCrashReportsEnabled
    // writes it back through setAnalyticsEnabled.
    val analyticsEnabled = remember { mutableStateOf(preferences.isAnalyticsEnabled()) }

    // The Database page only sets these two flags. The modals at the end of the host read them and
    // clear them on close, confirm or dismiss.
    val showRestoreDialog = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    // Written by RestoreBackupCoroutine when a backup is restored from a picked file.
    val restoreMessage = remember { mutableStateOf("") }
    val restoredFromFile = remember { mutableStateOf(false) }

    // Closing Settings takes the selection back to its start (on a phone, the list).
    DisposableEffect(vm) { ScreenDisposable(vm) }
    // Keyed on the selection, so each move onto About refreshes once. Recomposing while About
    // stays selected does not refresh again, but leaving and coming back does.
    LaunchedEffect(destination.value) {
        if (destination.value == SettingsDestination.About) {
            aboutViewModel.refresh()
        }
    }

    // Whether each source is set up and how the sidebar marks it, from the sources' own pages.
    val sourceStatus = collectSettingsSourceStatusSnapshot(
        koinInject(), koinInject(), koinInject(), koinInject(), koinInject(), koinInject(),
        koinInject(), koinInject(), koinInject(), koinInject(), koinInject(),
    )
    // Remembered once and provided through LocalSettingsHost. Dismissing the dialog asks it first:
    // when handleBack returns true it has taken the back press itself and the dialog stays open;
    // only false calls onDismiss.
    val settingsHost = remember { SettingsHost() }
    TangleBareDialog(
        onDismiss = { if (!settingsHost.handleBack()) onDismiss() },
        color = DesignColors.ContrastTheme.ContrastPrimary.tone2,
        modifier = modifier.testTag("ui-shell:shell:settings-dialog"),
        preferredSize = DpSize(960.dp, 680.dp),
    ) {
        // The dialog takes the focus as it opens, so its keys (Esc closes it) reach it at once.
        val focus = remember { FocusRequester() }
        // Keyed on Unit, so focus is requested once each time the dialog content enters
        // composition, not on every recomposition.
        LaunchedEffect(Unit) { focus.requestFocus() }
        // On a phone (compact chrome) the list and a page take the whole width in turn: the list while the view
        // model's detailVisible is set (its start, where backToList returns it), the page that select picks.
        val compact = LocalShellChrome.current == ShellChrome.Compact
        // With this flag the layout works like this: on wide chrome the sidebar and page both show
        // whatever the flag is; on compact chrome, true shows only the sidebar and false only the
        // page.
        val listShown = vm.detailVisibleFlow().collectAsState().value
        CompositionLocalProvider(LocalSettingsHost provides settingsHost) {
        Row(modifier = Modifier.fillMaxSize().focusRequester(focus).focusable()) {
            // Wide chrome always draws the sidebar; compact chrome draws it only while the list is
            // the visible half.
            if (!compact || listShown) SettingsSidebar(modifier = Modifier.fillMaxHeight()) {
                SettingsSidebarContent(
                    viewModel = vm,
                    reserved = false,
                    showAbout = true,
                    showBrowserExtension = featureFlags.browserExtensionEnabled.collectAsState().value,
                    showBetaFeatures = betaFlags.isNotEmpty(),
                    showChorusFeed = featureFlags.inboxEnabled.collectAsState().value,
                    hasAccount = session.state.collectAsState().value is AuthState.ActiveSession,
                    sources = buildItems(includeSpotify = spotifyEnabled.value, statuses = sourceStatus.trailing, includeMusicServers = featureFlags.experimentalSourcesEnabled.collectAsState().value),
                )
            }
            if (!compact || !listShown) {
            // The header and its reconnect dialog come as a pair. The dialog composable has to be
            // invoked on every composition for the Bandcamp reconnect dialog to appear; for
            // non-source pages it is an empty lambda.
            val (header, reconnectDialog) = settingsPageHeader(destination.value, vm::select, sourceStatus.retained)
            reconnectDialog()
            // A full-bleed page gets the column's bounded height with no outer verticalScroll.
            // That lets a page size itself to the space, as About's weight does, or scroll on its
            // own.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .then(if (header.fullBleedMainContent) Modifier else Modifier.verticalScroll(rememberScrollState()))
                    .padding(TangleDesignSystem.spacing.space24),
                verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space24),
            ) {
                // The chevron is drawn only on compact chrome, where the sidebar is hidden while a
                // page shows and this is the way back to the list.
                if (compact) CompactBackChevron("Settings", BackToListRef(vm), "ui-shell:settings:back-to-list")
                // When the header carries no subtitle colour, the dark theme's tone6 is used
                // instead.
                if (header.showHeader) {
                    TanglePageHeader(
                        title = header.title,
                        subtitle = header.subtitle,
                        badge = header.titleBadge,
                        subtitleColor = header.subtitleColor ?: DarkPrimary.tone6,
                        showFlowContent = header.actions.isNotEmpty(),
                    ) { header.actions.forEach { SettingsPageHeaderButton(it) } }
                }
                // The source pages ask for their disconnect and remove-data dialogs through this provider.
                val column = this
                // The provider's content lambda has no ColumnScope receiver. The scope captured as
                // column is restored with with(column), so the ColumnScope extension
                // settingsDialogContent can be called and About's weight applies in this Column.
                SettingsSourceDialogRequestsProvider { with(column) {
                settingsDialogContent(
                    destinationState = destination,
                    preferenceRepository = preferences,
                    storage = storage,
                    backupService = backupService,
                    feedbackSink = feedbackSink,
                    reviewEverySync = reviewEverySync,
                    showFolders = showFolders,
                    crashReportsEnabled = analyticsEnabled,
                    showRestoreDialog = showRestoreDialog,
                    showDeleteDialog = showDeleteDialog,
                    onRestoreFromFile = {
                        coroutineScope.launch(block = RestoreBackupCoroutine(storage, feedbackSink, restoreMessage, restoredFromFile))
                    },
                    aboutState = aboutState,
                    aboutViewModel = aboutViewModel,
                    versionLabel = appVersion,
                    settingsViewModel = vm,
                )
                } }
            }
            }
        }
        }
    }

    // Composed at host level after the settings dialog, outside its content, so the modal shows
    // only while the flag is set. Both a restore and a dismiss clear the flag.
    if (showRestoreDialog.value) {
        RestoreFromBackupModal(
            onRestored = { showRestoreDialog.value = false },
            onDismiss = { showRestoreDialog.value = false },
            storage = storage,
            preferences = preferences,
            feedback = feedbackSink,
        )
    }
    // The flag is cleared before deleteAllData runs, so the modal closes whatever the result. Only
    // a failure reports anything, as an error message with the fixed dedupe id "delete-data-error"
    // and the exception's message; a success submits nothing here.
    if (showDeleteDialog.value) {
        DeleteAllDataModal(
            onConfirm = { deleteBackups ->
                showDeleteDialog.value = false
                storage.deleteAllData(deleteBackups).onFailure { error ->
                    feedbackSink.submit(FeedbackMessage(dedupeId = "delete-data-error", title = "Error deleting data", errorMessage = error.message, isError = true))
                }
            },
            onDismiss = { showDeleteDialog.value = false },
        )
    }
}

// Body of the settings dialog: lays out the page for the selected settings destination.
@Composable
private fun ColumnScope.settingsDialogContent(
    destinationState: State<SettingsDestination>,
    preferenceRepository: PreferencesRepository,
    storage: StorageSettingsController,
    backupService: BackupService,
    feedbackSink: FeedbackSink,
    reviewEverySync: MutableState<Boolean>,
    showFolders: MutableState<Boolean>,
    crashReportsEnabled: MutableState<Boolean>,
    showRestoreDialog: MutableState<Boolean>,
    showDeleteDialog: MutableState<Boolean>,
    onRestoreFromFile: () -> Unit,
    aboutState: AboutState,
    aboutViewModel: AboutViewModel,
    versionLabel: String,
    settingsViewModel: SettingsViewModel,
) {

    // Each branch injects its own dependencies, so they are resolved only while that page shows.
    // State remembered inside a branch, such as signingIn, is dropped when another destination is
    // selected and starts fresh on return.
    when (destinationState.value) {

        // The account page: Log in while signed out, the check-email notice while a sign-up waits
        // on its link, and once signed in the account, its @username (renamed in its dialog), the
        // membership as billing tells it, and Log out.
        SettingsDestination.Account -> {
            // The account page reads the session for who is signed in, the auth model for pending
            // sign-up confirmation, and billing for the membership summary.
            val auth = koinInject<AuthViewModel>()
            val session = koinInject<AuthSession>()
            val settings = koinInject<DedupeSettingsViewModel>()
            val billing = koinInject<BillingEvents>()
            val signingIn = remember { mutableStateOf(false) }
            val renaming = remember { mutableStateOf(false) }
            // Null unless the session is an ActiveSession. In that case every account field below
            // is null and signedIn is false.
            val active = session.state.collectAsState().value as? AuthState.ActiveSession
            val billingState = billing.state().collectAsState().value
            val dialogState = auth.state.collectAsState().value
            // Keyed on the account id, so billing refreshes on entering the page and again
            // whenever the signed-in account changes, including null to an id at sign-in.
            // runCatching swallows a failed refresh, and the page keeps the last billing state.
            LaunchedEffect(active?.accountId) { runCatching { billing.refresh() } }
            SettingsAccountPage(
                buildAccountPageState(
                    signedIn = active != null,
                    name = active?.displayName,
                    handle = active?.email,
                    username = active?.username,
                    avatarUrl = active?.avatarUrl,
                    membership = summarizeMembership(billingState, active != null),
                    pendingEmail = dialogState.awaitingConfirmationEmail?.takeIf { dialogState.awaitingConfirmation },
                ),
                MembershipActions(
                    onLogIn = { auth.open(false); signingIn.value = true },
                    onLogOut = session::clearSession,
                    onResendConfirmation = auth::resendConfirmation,
                    onViewPerks = { settingsViewModel.select(SettingsDestination.Subscription) },
                    onChangeUsername = { renaming.value = true },
                ),
            )
            // Log in both opens the auth flow and sets this flag. Dismissing calls auth.dismiss
            // and clears the flag, so the registration dialog closes.
            if (signingIn.value) RegistrationDialog(auth, onDismiss = { auth.dismiss(); signingIn.value = false })
            // The rename dialog needs an existing username. The null check on the local val active
            // also lets the next line pass active.username as non-null.
            if (renaming.value && active?.username != null) {
                val scope = rememberCoroutineScope()
                // The component is created once per scope. When createOAuthComponent returns null,
                // no dialog shows even though renaming stays true until the page is left.
                val usernames = remember(scope) { settings.createOAuthComponent(scope) }
                if (usernames != null) RenameUsernameDialog(active.username, usernames, onDismiss = { renaming.value = false })
            }
        }

        // The subscription page: the offer (none, as billing answers) with Log in and Become a
        // supporter, or the account's subscription with its manage, restore and cancel actions.
        // It shows Loading until this visit's refresh of the billing state has answered.
        SettingsDestination.Subscription -> {
            // The subscription page keeps its own copy of the billing state in pageState instead
            // of reading billing.state() directly, so it can show Loading first.
            val auth = koinInject<AuthViewModel>()
            val session = koinInject<AuthSession>()
            val billing = koinInject<BillingEvents>()
            val scope = rememberCoroutineScope()
            val signingIn = remember { mutableStateOf(false) }
            // Starts as Loading and changes only through the effect below. Even when billing
            // already holds a state, the first frames of each visit show Loading.
            val pageState = remember { mutableStateOf<BillingState>(BillingState.Loading) }
            val gateway = koinInject<BillingGateway>()
            val offer = koinInject<BillingEventSource>()
            val koin = getKoin()
            // Created here with remember rather than injected, so this dialog model lives only as
            // long as the Subscription branch stays in composition.
            val supporter = remember { SupporterDialogViewModel() }
            val supporterOpen = remember { mutableStateOf(false) }
            // The refresh runs first; a failure is swallowed and collection still starts, so the
            // page then shows whatever state billing holds. The collect never completes, so the
            // effect runs until the branch leaves composition.
            LaunchedEffect(billing) {
                runCatching { billing.refresh() }
                billing.state().collect { pageState.value = it }
            }
            SettingsSubscriptionPage(
                pageState.value,
                onSignIn = { auth.open(false); signingIn.value = true },
                onOpenOffer = {
                    val active = session.state.value as? AuthState.ActiveSession
                    supporter.showDialog(signedIn = active != null, signedInEmail = active?.email)
                    supporterOpen.value = true
                },
                onDispatch = { scope.launch(block = BillingPurchaseCoroutine(billing)) },
                onConfirmCancel = { scope.launch(block = BillingCancelCoroutine(billing)) },
                // Back takes the confirmation away as the subscription is read again.
                onConfirmCancelCancel = { scope.launch(block = BillingRefreshCoroutine2(billing)) },
                onManageSubscription = { onCancelSubscription(billing, scope) },
                onRestore = { scope.launch(block = BillingRestoreCoroutine(billing)) },
                onSignOut = session::clearSession,
                signedOut = session.state.collectAsState().value as? AuthState.SignedOut,
            )
            if (signingIn.value) RegistrationDialog(auth, onDismiss = { auth.dismiss(); signingIn.value = false })
            if (supporterOpen.value) {
                // Become a supporter: the offer (none, as billing answers), the code entry, the
                // account and the checkout, which opens nothing here.
                val voucher = remember(scope) { OnboardingVoucherViewModel(auth, gateway, session, session, scope) }
                // OnboardingDisposable runs when the supporter dialog leaves composition, either
                // by closing or by leaving the page.
                DisposableEffect(voucher) { OnboardingDisposable(voucher) }
                // signInCheck reads the session live at each call. returnStatusSink must be bound
                // in Koin because get() throws otherwise; authSession is optional through
                // getOrNull and arrives null when unbound. Demo mode always answers false here.
                val membership = remember(scope) {
                    MembershipViewModel(
                        billing, gateway, session, session,
                        signInCheck = { session.state.value is AuthState.ActiveSession },
                        returnStatusSink = koin.get(), scope = scope, authSession = koin.getOrNull(),
                        demoModeCheck = { false }, retryHandler = offer,
                    )
                }
                // Closing ends the voucher's work (its disposal), the checkout and the dialog's steps.
                val close = {
                    supporterOpen.value = false
                    membership.reset()
                    supporter.reset()
                }
                // Closing and a successful checkout run the same close lambda, so both hide the
                // dialog and reset the membership and supporter models.
                BecomeSupporterDialog(supporter, voucher, auth, onClose = close, onSuccess = close, membership = membership, billingEvents = offer)
            }
        }

        // Library settings combine live sync, the review-every-sync and show-groups switches, and
        // the browser session import.
        SettingsDestination.Library2 -> {
            // Live sync's section: the live platforms, held lists and history as the sync
            // settings model gives them (a folder's own changes are not undone from here).
            val liveSync = koinInject<SyncSettingsModel>()
            // The streaming sign-in brought over from a browser profile (while its flag is on), its steps in a dialog.
            val browserSession = koinInject<BrowserSessionViewModel>()
            // The page takes its copy and busy flag from the browser session state, and that
            // state's step drives the import dialog below.
            val browserSessionState = browserSession.state.collectAsState().value
            // Each toggle writes through the preferences repository and the matching local state,
            // so the switch and the stored value stay in step.
            SettingsLibraryPage(
                liveSyncState = liveSync.uiState.collectAsState().value,
                liveSyncActions = remember(liveSync) {
                    // Undo takes a history row back (its id marks it busy meanwhile), Undo last hour
                    // the last 60 minutes (busy as -1).
                    SettingsLiveSyncActions(
                        onUndo = liveSync::syncSinceTimestamp,
                        onUndoLastHour = { liveSync.syncLastMinutes(60) },
                        onReview = {},
                        onDismissMessage = liveSync::clearStatus,
                    )
                },
                reviewEverySync = reviewEverySync.value,
                onReviewEverySyncChange = { value ->
                    reviewEverySync.value = value
                    preferenceRepository.setMergeDialogEnabled(value)
                },
                showGroups = showFolders.value,
                onShowGroupsChange = { value -> saveShowFolders(preferenceRepository, showFolders, value) },
                browserSession = browserSessionState.settingsCopy,
                browserSessionActive = browserSessionState.busy,
                onBrowserSessionImport = remember(browserSession) { OpenReference(browserSession) },
            )
            // The import dialog shows only while the state has a step. A null step composes
            // nothing.
            browserSessionState.step?.let { step -> browserSessionImportDialog(step, browserSessionState.busy, browserSession) }
        }

        // Database actions either raise host-level modals or are forwarded directly. The
        // restore-from-file callback is the host's coroutine launcher.
        SettingsDestination.Database -> {
            // Restore and delete only raise their dialogs; the host shows them over the page.
            SettingsDatabasePage(
                onRestoreLocal = { showRestoreDialog.value = true },
                onRestoreFromFile = onRestoreFromFile,
                onDelete = { showDeleteDialog.value = true },
                // Nothing stores another database location for the start to open, so a valid pick
                // changes nothing.
                onValidDatabase = {},
                onInvalidDatabase = { path ->
                    feedbackSink.submit(FeedbackMessage(dedupeId = "database-invalid", title = "Not a Tangle database", message = path, isError = true))
                },
                controller = storage,
                repository = preferenceRepository,
                backupService = backupService,
                feedbackSink = feedbackSink,
            )
        }

        SettingsDestination.Privacy -> {
            // Arguments in order: the current crash-reports value, the setter that writes both the
            // copy and the analytics preference, and the privacy-policy opener.
            renderPrivacyPage(
                crashReportsEnabled.value,
                { value -> setCrashReportsEnabled(preferenceRepository, crashReportsEnabled, value) },
                { openPrivacyPolicy() },
            )
        }

        // The Chorus feed's page: the fediverse handle others follow this account by.
        SettingsDestination.Inbox -> renderInboxPage()

        // Connect a browser by its link or approve the code its extension shows; the account's
        // browsers are read again as the page opens and after each.
        SettingsDestination.BrowserExtension -> {
            val browsers = koinInject<BrowserExtensionViewModel>()
            val signedIn = koinInject<AuthSession>().state.collectAsState().value is AuthState.ActiveSession
            // Keyed on signedIn as well, so devices are refreshed when the page opens signed in
            // and again when the user signs in while on it. Signing out triggers no refresh.
            LaunchedEffect(browsers, signedIn) { if (signedIn) browsers.refreshDevices() }
            SettingsBrowserExtensionPage(
                signedIn,
                browsers.state.collectAsState().value,
                remember(browsers) {
                    SettingsBrowserExtensionActions(
                        onConnectThisBrowser = ConnectBrowserReference(browsers),
                        onCodeChange = CodeChangeReference(browsers),
                        onApproveCode = ApproveCodeReference(browsers),
                    )
                },
                LocalShellChrome.current != ShellChrome.Compact,
            )
        }

        // The betas, each on as the feature flags answer (a switch here beats the server's value);
        // they apply to a signed-in account.
        SettingsDestination.BetaFeatures -> {
            // A flag whose key is missing from the map is shown as off. For example, an empty map
            // lists every beta as off.
            val flags = koinInject<FeatureFlags>().flags.collectAsState().value
            val signedIn = koinInject<AuthSession>().state.collectAsState().value is AuthState.ActiveSession
            val store = koinInject<DevOptionsStore>()
            SettingsBetaFeaturesPage(
                betaFlags.map { BetaFeature(it, flags[it.key] ?: false, applies = signedIn) },
                signedIn,
                remember(store) { DevFlagReference(store) },
            )
        }

        SettingsDestination.About -> {
            // weight(1f, fill = true) makes About fill the column's remaining height. That needs
            // this ColumnScope and a bounded height.
            SettingsAboutContent(
                aboutState,
                versionLabel,
                aboutViewModel::toggleArtworkMode,
                Modifier
                    .weight(1f, fill = true)
                    .fillMaxWidth()
                    .fillMaxHeight()
                    .testTag("ui-shell:settings:about-content"),
            )
        }

        // A source's page: its tab with the Sync section (the live-sync switch, the ignored differences).
        is SettingsDestination.MusicSource -> SettingsSourcePageHost(
            destination = destinationState.value as SettingsDestination.MusicSource,
            onOpenBackupModal = {},
            ignoredChangesModel = koinInject(),
            syncModel = koinInject(),
            onItemAction = settingsViewModel::select,
        )
    }
}

/**
 * Reads billing's state as it is at the call. Only a SubscriptionState whose manage kind is
 * BACKEND_CANCEL cancels directly, without a coroutine. Every other case launches
 * BillingPurchaseCoroutine2 in the given scope: Loading, no subscription, or another manage kind.
 */
private fun onCancelSubscription(billingEvents: BillingEvents, scope: CoroutineScope) {
    val state = billingEvents.state().value
    if (state is BillingState.SubscriptionState && state.subscription().manage.kind == ManageKind.BACKEND_CANCEL) {
        billingEvents.cancelSubscription()
    } else {
        scope.launch(block = BillingPurchaseCoroutine2(billingEvents))
    }
}

/** The flags Settings → Beta features lists. */
private val betaFlags = DevOptionsFlag.entries.filter { it.channel == ReleaseChannel.Beta }

/**
 * Keeps the switch's copy and the stored preference in step: the copy first, then the repository.
 */
private fun saveShowFolders(preferencesRepository: PreferencesRepository, showFolders: MutableState<Boolean>, value: Boolean) {
    showFolders.value = value
    preferencesRepository.setShowFolders(value)
}

/**
 * The crash-reports switch is stored as the analytics preference, the same value the host reads
 * with isAnalyticsEnabled.
 */
private fun setCrashReportsEnabled(preferencesRepository: PreferencesRepository, crashReportsEnabled: MutableState<Boolean>, value: Boolean) {
    crashReportsEnabled.value = value
    preferencesRepository.setAnalyticsEnabled(value)
}

/**
 * Opens the privacy policy in the system browser through BrowserLauncher.
 */
private fun openPrivacyPolicy() {
    BrowserLauncher.open("https://www.app-site.example/privacy")
}

/**
 * The selected page's header. A source page's is its source's state (buildSourceState over the
 * sources' view models): Connected or Disconnected with Sync now, Reconnect and the service's own
 * link. Reconnect goes through the sources' reconnect actions, whose Bandcamp dialog the returned
 * composable shows.
 */
@Composable
private fun settingsPageHeader(
    destination: SettingsDestination,
    onOpenSourceSettings: (SettingsDestination) -> Unit,
    retained: Map<SettingsDestination.MusicSource, Boolean>,
): Pair<SettingsPageHeader, @Composable () -> Unit> {
    // Non-source pages return early with their static header and a no-op dialog, so none of the
    // source view models are injected for them.
    if (destination !is SettingsDestination.MusicSource) return toSettingsPage(destination) to {}
    val bandcamp = koinInject<BandcampSourceViewModel>()
    val rekordbox = koinInject<RekordboxSourceViewModel>()
    val soundcloud = koinInject<SoundcloudSourceViewModel>()
    val youtube = koinInject<YouTubeSourceViewModel>()
    val discogs = koinInject<DiscogsSourceViewModel>()
    val spotify = koinInject<SpotifySourceViewModel>()
    val tidal = koinInject<TidalSourcesViewModel>()
    val appleMusic = koinInject<AppleMusicViewModel>()
    val itunes = koinInject<ITunesSourceViewModel>()
    val files = koinInject<FilesSourceViewModel>()
    val spotifyCsv = koinInject<SpotifyCsvSourceViewModel>()
    // Only syncing entries count, reduced to their source types. For example, Spotify syncing and
    // Tidal idle gives a set holding just Spotify's type.
    val syncStates = koinInject<BackgroundSyncService>().syncStates().collectAsState().value
    val snapshot = SettingsSourcePageHeaderSnapshot(
        bandcamp.state.collectAsState().value,
        rekordbox.state.collectAsState().value,
        soundcloud.state.collectAsState().value,
        youtube.state.collectAsState().value,
        discogs.state.collectAsState().value,
        spotify.state.collectAsState().value,
        tidal.state.collectAsState().value,
        appleMusic.state.collectAsState().value,
        itunes.state.collectAsState().value,
        files.state.collectAsState().value,
        spotifyCsv.state.collectAsState().value,
        retainedByDestination = retained,
        syncingSourceTypes = syncStates.filterValues { it is SyncState.Syncing }.keys.map { it.type }.toSet(),
        syncBlockedByRestore = false,
    )
    // The services sign in again as their pages' Connect does.
    val (reconnect, reconnectDialog) = rememberSourceReconnectActions(
        remember {
            SourceReconnectDependencies(
                loginSpotify = spotify::reconnect,
                loginSoundcloud = soundcloud::connectSoundcloud,
                loginYouTube = youtube::reconnect,
                loginDiscogs = discogs::syncSources,
                loginTidal = { tidal.disconnectTidal(); tidal.reconnectTidal() },
                loginAppleMusic = appleMusic::disconnect,
                rekordboxViewModel = { rekordbox },
                bandcampViewModel = { bandcamp },
                onOpenSourceSettings = onOpenSourceSettings,
            )
        },
    )
    // Rebuilt on every composition. Each lambda calls the injected view models directly.
    val actions = SettingsSourcePageHeaderActions(
        bandcampSyncNow = bandcamp::runSync,
        bandcampReconnect = { reconnect.onReconnect(SourceKind.Bandcamp) },
        oAuthSyncNow = { source ->
            when (source) {
                SettingsDestination.MusicSource.Spotify -> spotify.syncSources()
                SettingsDestination.MusicSource.Soundcloud -> soundcloud.startSyncForSources()
                SettingsDestination.MusicSource.YouTube -> youtube.syncSource()
                SettingsDestination.MusicSource.Discogs -> discogs.startSync()
                SettingsDestination.MusicSource.Tidal -> tidal.syncAllSources()
                SettingsDestination.MusicSource.AppleMusic -> appleMusic.syncNow()
                else -> Unit
            }
        },
        oAuthReconnect = { source -> source.toSourceType()?.let { reconnect.onReconnect(kindOfType(it)) } },
        oAuthCancel = { source ->
            when (source) {
                SettingsDestination.MusicSource.Spotify -> spotify.clearSources()
                SettingsDestination.MusicSource.Soundcloud -> soundcloud.cancelSoundcloudAuth()
                SettingsDestination.MusicSource.YouTube -> youtube.disconnectYouTube()
                SettingsDestination.MusicSource.Discogs -> discogs.refreshSources()
                SettingsDestination.MusicSource.Tidal -> tidal.clearTidalSource()
                SettingsDestination.MusicSource.AppleMusic -> appleMusic.clearSession()
                else -> Unit
            }
        },
        rekordboxSyncNow = rekordbox::syncOrConnect,
        iTunesSyncNow = itunes::resync,
        filesSyncNow = files::syncUnselectedFiles,
    )
    // The source page's header is built from the snapshot and actions, and paired with the
    // reconnect dialog for the host to draw.
    return buildSourceState(destination, snapshot, actions) to reconnectDialog
}

/** One of the header's actions; while a browser sign-in is awaited it waits, beside its Cancel. */
@Composable
private fun SettingsPageHeaderButton(action: SettingsPageHeaderAction) {
    // While waiting, the action shows as a disabled loading button labelled with waitingText, or
    // its text when that is null, and clicking it does nothing. A Cancel button follows only when
    // onCancel is set.
    if (action.oauthWaitingCancel) {
        TangleButton(label = action.waitingText ?: action.text, onClick = {}, enabled = false, loading = true, appearance = action.appearance, tone = action.tone, leadingIcon = null, trailingIcon = null)
        action.onCancel?.let { cancel ->
            TangleButton(label = "Cancel", onClick = cancel, appearance = TangleButtonAppearance.Tonal, tone = TangleButtonTone.Neutral, leadingIcon = null, trailingIcon = null)
        }
    } else {
        // Outside the waiting state every property of the action passes through unchanged.
        TangleButton(
            label = action.text,
            onClick = action.onClick,
            enabled = action.enabled,
            loading = action.loading,
            appearance = action.appearance,
            tone = action.tone,
            leadingIcon = action.leadingIcon,
            trailingIcon = action.trailingIcon,
        )
    }
}

// Collects the state of every source screen and builds, per settings item, whether the source
// is configured and how its presence is shown.
@Composable
private fun collectSettingsSourceStatusSnapshot(
    rekordboxViewModel: RekordboxSourceViewModel,
    devicesViewModel: BandcampSourceViewModel,
    sourcesViewModel: SoundcloudSourceViewModel,
    youTubeViewModel: YouTubeSourceViewModel,
    discogsViewModel: DiscogsSourceViewModel,
    spotifyViewModel: SpotifySourceViewModel,
    tidalViewModel: TidalSourcesViewModel,
    appleMusicViewModel: AppleMusicViewModel,
    iTunesViewModel: ITunesSourceViewModel,
    localFileViewModel: FilesSourceViewModel,
    importViewModel: SpotifyCsvSourceViewModel,
): SettingsSourceStatusSnapshot {
    // Each collectAsState subscribes this composable, so a change in any source's state recomposes
    // it and refreshes the sidebar markers and retained flags.
    val rekordboxState by rekordboxViewModel.state.collectAsState()
    // Its connection is read again below for the Bandcamp presence.
    val devicesState by devicesViewModel.state.collectAsState()
    val sourcesState by sourcesViewModel.state.collectAsState()
    // The same state supplies the tags, the source and the local file.
    val youTubeState by youTubeViewModel.state.collectAsState()
    val discogsState by discogsViewModel.state.collectAsState()
    val spotifyState by spotifyViewModel.state.collectAsState()
    val tidalState by tidalViewModel.state.collectAsState()
    val appleMusicState by appleMusicViewModel.state.collectAsState()
    val iTunesState by iTunesViewModel.state.collectAsState()
    val localFileState by localFileViewModel.state.collectAsState()
    val importState by importViewModel.state.collectAsState()
    // Each source resolves its configured status from its tags, its source instance, the source
    // types it covers and its sync stats where it has any.
    val rekordboxConfigured =
        OAuthStatusResolver.resolve(
            tags = rekordboxState.tags,
            source = rekordboxState.sourceInstance,
            sourceTypes = listOf(SourceType.Rekordbox),
            stats = rekordboxState.fileSyncState,
        )
    // Bandcamp passes no source instance. Its stats come only from a Connected connection state,
    // and any other state gives null stats.
    val bandcampConfigured =
        OAuthStatusResolver.resolve(
            tags = devicesState.tags,
            source = null,
            sourceTypes = listOf(SourceType.Bandcamp),
            stats =
                (devicesState.connectionState as? BandcampSourceViewModel.ConnectionState.Connected)
                    ?.stats,
        )
    val soundcloudConfigured =
        OAuthStatusResolver.resolve(
            tags = sourcesState.tags,
            source = sourcesState.syncState?.source,
            sourceTypes = listOf(SourceType.Soundcloud),
            stats = sourcesState.localFile,
        )
    val youTubeConfigured =
        OAuthStatusResolver.resolve(
            tags = youTubeState.tags,
            source = youTubeState.sourceInstance,
            sourceTypes = listOf(SourceType.YouTube),
            stats = youTubeState.localFile,
        )
    val discogsConfigured =
        OAuthStatusResolver.resolve(
            tags = discogsState.tags,
            source = discogsState.syncState?.source,
            sourceTypes = listOf(SourceType.Discogs),
            stats = discogsState.localFileSource,
        )
    val spotifyConfigured =
        OAuthStatusResolver.resolve(
            tags = spotifyState.tags,
            source = spotifyState.sourceInstance,
            sourceTypes = listOf(SourceType.Spotify),
            stats = null,
        )
    val tidalConfigured =
        OAuthStatusResolver.resolve(
            tags = tidalState.tags,
            source = tidalState.sourceInstance,
            sourceTypes = listOf(SourceType.Tidal),
            stats = null,
        )
    val appleMusicConfigured =
        OAuthStatusResolver.resolve(
            tags = appleMusicState.tags,
            source = appleMusicState.sourceInstance,
            sourceTypes = listOf(SourceType.AppleMusic),
            stats = null,
        )
    // iTunes covers two source types and passes an extra positional false after the named
    // arguments.
    val iTunesConfigured =
        OAuthStatusResolver.resolve(
            tags = iTunesState.tags,
            source = iTunesState.sourceInstance,
            sourceTypes = listOf(SourceType.ITunes, SourceType.ITunesFile),
            stats = iTunesState.libraryFileSource,
            false,
        )
    // Files counts as configured against every SourceType that has a file format. The source is
    // the first file, or null when there are none.
    val fileConfigured =
        OAuthStatusResolver.resolve(
            tags = localFileState.allTags,
            source = localFileState.files.firstOrNull(),
            sourceTypes = SourceType.entries.filter { it.hasFileFormat() },
            stats = null,
        )
    // The first import's source stands for the CSV source, or null when there are no imports.
    val spotifyCsvConfigured =
        OAuthStatusResolver.resolve(
            tags = importState.tags,
            source = importState.imports.firstOrNull()?.source,
            sourceTypes = listOf(SourceType.SpotifyCsv),
            stats = null,
        )
    // Keyed by source destination. It becomes the snapshot's retained map, which the host passes
    // to settingsPageHeader.
    val factoriesBySource =
        mapOf(
            MusicSource.Rekordbox to rekordboxConfigured,
            MusicSource.Bandcamp to bandcampConfigured,
            MusicSource.Soundcloud to soundcloudConfigured,
            MusicSource.YouTube to youTubeConfigured,
            MusicSource.Discogs to discogsConfigured,
            MusicSource.Spotify to spotifyConfigured,
            MusicSource.Tidal to tidalConfigured,
            MusicSource.AppleMusic to appleMusicConfigured,
            MusicSource.ITunes to iTunesConfigured,
            MusicSource.File to fileConfigured,
            MusicSource.SpotifyCsv to spotifyCsvConfigured,
        )
    // Most markers use the source's platform or usability together with its resolved status.
    // Bandcamp passes its arguments the other way round, with the connection state second. Files
    // uses only whether any file exists, so no files gives trailingTypeFor(false).
    return SettingsSourceStatusSnapshot(
        trailing =
            mapOf(
                MusicSource.Rekordbox to
                    trailingTypeFor(rekordboxState.isSourceUsable, rekordboxConfigured),
                MusicSource.Bandcamp to
                    trailingTypeFor(bandcampConfigured, devicesState.connectionState),
                MusicSource.Soundcloud to
                    trailingTypeFor(sourcesState.platform, soundcloudConfigured),
                MusicSource.YouTube to
                    trailingTypeFor(youTubeState.platform, youTubeConfigured),
                MusicSource.Discogs to
                    trailingTypeFor(discogsState.platform, discogsConfigured),
                MusicSource.Spotify to trailingTypeFor(spotifyState.platform, spotifyConfigured),
                MusicSource.Tidal to trailingTypeFor(tidalState.platform, tidalConfigured),
                MusicSource.AppleMusic to
                    trailingTypeFor(appleMusicState.platform, appleMusicConfigured),
                MusicSource.ITunes to trailingTypeFor(iTunesState.isSourceConnected, iTunesConfigured),
                MusicSource.File to trailingTypeFor(localFileState.files.isNotEmpty()),
                MusicSource.SpotifyCsv to trailingTypeFor(importState.hasImports, spotifyCsvConfigured),
            ),
        retained = factoriesBySource,
    )
}
