package com.velnoro.p3.di

import com.velnoro.app.settings.SyncIdleMonitor
import com.velnoro.p3.app.sleep.SleepPolicy
import com.velnoro.p3.domain.billing.BillingPolicy
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.domain.sync.collection.CollectionProgressSource
import com.velnoro.p3.platform.auth.AuthCallbacks
import com.velnoro.tangle.platform.billing.BillingEventSource
import com.velnoro.tangle.platform.billing.BillingEvents
import com.velnoro.tangle.platform.billing.BillingService
import com.velnoro.p3.platform.opensubsonic.SignedInAccountsMonitor
import com.velnoro.app.ui.screens.sources.SourcesViewModel2
import com.velnoro.p3.ui.shell.ShellFlagStore
import com.velnoro.p3.ui.shell.about.AboutViewModel
import com.velnoro.p3.ui.shell.accountswitch.AccountSwitchViewModel
import com.velnoro.p3.ui.shell.connection.ConnectionStateHolder
import com.velnoro.app.ui.shell.library.LibraryStateController
import com.velnoro.playlist.ui.shell.sharedplaylist.SharedPlaylistDialogViewModel
import com.velnoro.app.ui.shell.sidebar.ShellSidebarController
import com.velnoro.app.ui.shell.sidebar.SidebarController
import com.velnoro.app.ui.shell.sidebar.SidebarKeyResolver
import com.velnoro.app.ui.shell.sidebar.SidebarViewModel
import com.velnoro.app.ui.shell.sidebar.SidebarViewModel3
import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * Top-level Koin definition factories. Each factory resolves the
 * constructor dependencies of one class from the given scope.
 */
private fun createSidebarViewModel(
    scope: Scope,
    @Suppress("unused") params: ParametersHolder,
): SidebarViewModel =
    SidebarViewModel(
        settingsViewModel = scope.get(),
        appScope = scope.get<CoroutineScope>(named("AppScope")),
        libraryState = scope.get<LibraryStateController>(),
        collectionProgress = scope.get<CollectionProgressSource>(),
        billingService = scope.get<BillingService>(),
        billingEvents = scope.get<BillingEvents>(),
        billingPolicy = scope.get<BillingPolicy>(),
        billingEventSource = scope.get<BillingEventSource>(),
        authCallbacks = scope.get<AuthCallbacks>(named("billingEventStream")),
    )

/**
 * ParametersHolder is ignored throughout this file, so parameters passed at injection time never
 * reach these constructors. Every dependency must already be registered in the scope, or get fails
 * at resolution.
 */
private fun createSourcesViewModel(
    scope: Scope,
    @Suppress("unused") params: ParametersHolder,
): SourcesViewModel2 =
    SourcesViewModel2(
        feedback = scope.get(),
        tagRepository = scope.get(),
        sourceStore = scope.get(),
        analytics = scope.get(),
    )

private fun createShellPreferencesViewModel(
    scope: Scope,
    @Suppress("unused") params: ParametersHolder,
): ShellFlagStore =
    ShellFlagStore(repository = scope.get())

private fun createAboutViewModel(
    scope: Scope,
    @Suppress("unused") params: ParametersHolder,
): AboutViewModel =
    AboutViewModel(
        tagRepository = scope.get(),
        appScope = scope.get(named("AppScope")),
    )

/**
 * Resolves an AccountSwitchViewModel whatever the function name says; callers select it by return
 * type.
 */
private fun createCollectionSyncViewModel(
    scope: Scope,
    @Suppress("unused") params: ParametersHolder,
): AccountSwitchViewModel =
    AccountSwitchViewModel(
        gate = scope.get(),
        store = scope.get(),
        feedback = scope.get(),
        appScope = scope.get(named("AppScope")),
        logger = scope.get(),
    )

private fun createConnectViewModel(
    scope: Scope,
    @Suppress("unused") params: ParametersHolder,
): ConnectionStateHolder =
    ConnectionStateHolder(
        connectionRepository = scope.get(),
        appScope = scope.get(named("AppScope")),
    )

private fun createSharedPlaylistViewModel(
    scope: Scope,
    @Suppress("unused") params: ParametersHolder,
): SharedPlaylistDialogViewModel =
    SharedPlaylistDialogViewModel(
        repository = scope.get(),
        inviteLinks = scope.get(),
        authStateSource = scope.get(),
        feedback = scope.get(),
        appScope = scope.get(named("AppScope")),
    )

/**
 * Runs on the coroutine scope qualified "SidebarSelectionScope", not "AppScope", so its work
 * follows that scope's lifetime. The SourcesViewModel2 it receives is resolved from the scope, so
 * its lifetime depends on how that type is registered.
 */
private fun createSidebarSelectionViewModel(
    scope: Scope,
    @Suppress("unused") params: ParametersHolder,
): SidebarViewModel3 =
    SidebarViewModel3(
        spotifyAuth = scope.get(),
        soundcloudAuth = scope.get(),
        youtubeClient = scope.get(),
        discogsClientProvider = scope.get(),
        tidalAuthRepository = scope.get(),
        appleMusicAuth = scope.get(),
        sourcesViewModel = scope.get(),
        sourceStore = scope.get(),
        appScope = scope.get<CoroutineScope>(named("SidebarSelectionScope")),
        signedInMonitor = scope.get<SignedInAccountsMonitor>(),
    )

/**
 * Gets its SidebarViewModel3 from the scope instead of building one, so sidebar content and
 * selection observe the same selection state. libraryState comes from getOrNull, so the controller
 * must handle a null LibraryStateController when none is registered. The shared playlist dialog is
 * passed only as its bound open function, which ties the dialog view model to whatever instance
 * the scope returns at creation time.
 */
private fun createSidebarContentViewModel(
    scope: Scope,
    @Suppress("unused") params: ParametersHolder,
): ShellSidebarController =
    ShellSidebarController(
        sourceStore = scope.get(),
        tagRepository = scope.get(),
        filterRepository = scope.get(),
        filterStateHolder = scope.get(),
        captureStore = scope.get(),
        feedback = scope.get(),
        snackbar = scope.get(),
        repository = scope.get(),
        featureFlags = scope.get(),
        shareTagListStore = scope.get(),
        appScope = scope.get<CoroutineScope>(named("SidebarSelectionScope")),
        backgroundSync = scope.get<BackgroundSyncService>(),
        sidebarSelectionViewModel = scope.get<SidebarViewModel3>(),
        libraryState = scope.getOrNull(),
        // Bound reference to the shared playlist dialog's handler.
        sharedPlaylistDialogViewModel = scope.get<SharedPlaylistDialogViewModel>()::open,
    )

/**
 * The SidebarKeyResolver is built here with new, so each SidebarController gets its own resolver
 * rather than one shared through the scope.
 */
private fun createSidebarItemsViewModel(
    scope: Scope,
    @Suppress("unused") params: ParametersHolder,
): SidebarController =
    SidebarController(
        repository = scope.get(),
        keyResolver = SidebarKeyResolver(
            sourceInstanceDao = scope.get(),
            linkGroupDao = scope.get(),
        ),
        appScope = scope.get(named("AppScope")),
    )

/**
 * Uses "AppScope", so idle monitoring lives as long as the application scope rather than any
 * screen.
 */
private fun createPlaybackSyncController(
    scope: Scope,
    @Suppress("unused") params: ParametersHolder,
): SyncIdleMonitor =
    SyncIdleMonitor(
        playbackController = scope.get(),
        syncService = scope.get(),
        appScope = scope.get(named("AppScope")),
    )

/**
 * Returns the same SyncIdleMonitor instance the scope already holds, so SleepPolicy and
 * SyncIdleMonitor share one object and its state rather than getting two monitors. This requires
 * SyncIdleMonitor to be assignable to SleepPolicy.
 */
private fun bindPlaybackController(
    scope: Scope,
    @Suppress("unused") params: ParametersHolder,
): SleepPolicy = scope.get<SyncIdleMonitor>()
