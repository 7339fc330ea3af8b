/*
 * Builds the desktop main window: it restores the saved size and placement, saves them again as
 * they change and when the window is disposed, and connects the AWT window to platform services.
 * mainWindowContent calls MainApplication, which creates the WindowState and a Window whose close
 * request calls a handler kept in state. WindowContent builds that handler and returns it through
 * onCloseHandlerChange, so the window close request, the custom chrome's close button and the quit
 * handler all use one lambda. That lambda shows a confirmation dialog while syncs are pending,
 * runs StartupSyncTask while a source sync is active, and otherwise calls exitApp.
 * MainWindowLayout draws its own chrome off macOS, and on macOS hands App a title bar slot
 * instead. The file-level opt-in covers reading Koin's scopeRegistry to reach the root scope.
 */
@file:OptIn(KoinInternalApi::class)

package com.velnoro.app

import org.koin.core.annotation.KoinInternalApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberWindowState
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.domain.sync.SyncStatusHelper
import com.velnoro.p3.domain.sync.collection.CollectionProgressSource
import com.velnoro.p3.domain.update.UpdateAvailabilityChecker
import com.velnoro.tangle.platform.OperatingSystem
import com.velnoro.tangle.platform.NativeSetup
import com.velnoro.p3.platform.foreground.ForegroundFeatureRefresher
import com.velnoro.p3.platform.sync.SyncState
import com.velnoro.app.platform.webview.WebviewContent
import com.velnoro.p3.platform.windowing.ActiveWindowProvider
import com.velnoro.app.FrameDecorationApplier
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.app.ui.screens.sources.FilesSourceViewModel
import com.velnoro.p3.ui.shell.about.AboutViewModel
import com.velnoro.p3.ui.shell.about.registerAboutHandler
import com.velnoro.p3.ui.shell.chrome.AppWindowTitle
import com.velnoro.p3.ui.shell.chrome.ShellWindowChrome
import com.velnoro.p3.ui.shell.chrome.WindowChromeSupport
import com.velnoro.fileimport.ui.window.AppWindowStateProvider
import com.velnoro.fileimport.ui.window.DesktopFileDropHandler
import com.velnoro.fileimport.ui.window.localFlag
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import org.koin.compose.getKoin
import org.koin.compose.koinInject
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

object MainComposables {

    /**
     * Runs as an ApplicationScope extension and passes its receiver on, so later exit and
     * sync-cancel paths can use the same application scope.
     */
    val mainWindowContent: @Composable ApplicationScope.() -> Unit = { MainApplication(this) }

    @Composable
    private fun MainApplication(applicationScope: ApplicationScope) {
        // Starts false and turns true once, three seconds after first composition;
        // LaunchedEffect(Unit) does not restart on recomposition, so the delay runs only once.
        var showWeb by remember { mutableStateOf(false) }
        LaunchedEffect(Unit) {
            delay(3.seconds)
            showWeb = true
        }

        if (showWeb) {
            // Composed at application level, outside the Window below, and only after the delay
            // has passed.
            WebviewContent.Content()
        }

        val preferencesRepository = koinInject<PreferencesRepository>()

        // Restore the saved window size and placement
        val savedWidth = preferencesRepository.windowWidth()
        val savedHeight = preferencesRepository.windowHeight()
        val savedMaximized = preferencesRepository.windowMaximized()

        // The stored maximized flag picks the placement, and the stored width and height are used
        // as dp.
        val savedPlacement = if (savedMaximized) WindowPlacement.Maximized else WindowPlacement.Floating
        // rememberWindowState takes these values only when it is first created; preferences
        // written later do not move or resize the open window.
        val windowState = rememberWindowState(
            placement = savedPlacement,
            width = savedWidth.dp,
            height = savedHeight.dp
        )

        // Save maximized state when placement changes
        LaunchedEffect(windowState) {
            // snapshotFlow emits the current placement at once and then again on each change, so
            // the maximized flag is also written at startup.
            snapshotFlow { windowState.placement }
                .collect {
                    preferencesRepository.setWindowMaximized(
                        windowState.placement == WindowPlacement.Maximized
                    )
                }
        }

        // Save window size when it changes
        LaunchedEffect(windowState) {
            // During a drag resize, debounce lets only the size that holds still for 300 ms
            // through; for example 800x600, 820x600 and 840x600 within that window deliver only
            // 840x600. distinctUntilChanged then drops a settled size equal to the last one.
            @OptIn(FlowPreview::class)
            snapshotFlow { Pair(windowState.size.width, windowState.size.height) }
                .debounce(300.milliseconds)
                .distinctUntilChanged()
                .collect { (width, height) ->
                    // Only a floating window's size is kept, so a maximized window does not
                    // overwrite the size to restore.
                    if (windowState.placement == WindowPlacement.Floating) {
                        // value.toInt() truncates, so 840.6 dp is stored as 840.
                        preferencesRepository.setWindowWidth(width.value.toInt())
                        preferencesRepository.setWindowHeight(height.value.toInt())
                    }
                }
        }

        // Decides whether the window is undecorated and whether the custom shell chrome is drawn.
        val isMacOs = OperatingSystem.current() == OperatingSystem.MACOS

        // Store the close handler so it can be called from the window
        var closeHandler by remember { mutableStateOf<(() -> Unit)?>(null) }

        // Kept per windowState so one lambda instance is passed down. Maximized becomes Floating,
        // and any other placement becomes Maximized.
        val onMaximize = remember(windowState) {
            {
                windowState.placement = when (windowState.placement) {
                    WindowPlacement.Maximized -> WindowPlacement.Floating
                    else -> WindowPlacement.Maximized
                }
            }
        }

        // Off macOS the system title bar is removed and ShellWindowChrome draws one.
        // onCloseRequest does not remove the window by itself; it stays open unless the handler
        // leads to an exit.
        Window(
            title = AppWindowTitle.withFlavorPrefix(),
            state = windowState,
            onCloseRequest = {
                closeHandler?.invoke()
            },
            undecorated = !isMacOs
        ) {
            // The same FrameWindowScope is passed both as receiver and as windowScope.
            WindowContent(
                isMacOs = isMacOs,
                windowState = windowState,
                onMaximize = onMaximize,
                onCloseHandlerChange = { handler -> closeHandler = handler },
                preferencesRepository = preferencesRepository,
                applicationScope = applicationScope,
                windowScope = this
            )
        }
    }

    @Composable
    private fun FrameWindowScope.WindowContent(
        isMacOs: Boolean,
        windowState: WindowState,
        onMaximize: () -> Unit,
        onCloseHandlerChange: (() -> Unit) -> Unit,
        preferencesRepository: PreferencesRepository,
        applicationScope: ApplicationScope,
        windowScope: FrameWindowScope
    ) {
        // Persist the window state when the window leaves the composition
        DisposableEffect(Unit) {
            // Reads the AWT window's width and height directly, because the 300 ms debounced flow
            // may not have stored the last resize before disposal. Size is saved only for a
            // floating window.
            onDispose {
                preferencesRepository.setWindowMaximized(windowState.placement == WindowPlacement.Maximized)
                if (windowState.placement == WindowPlacement.Floating) {
                    preferencesRepository.setWindowWidth(windowScope.window.width)
                    preferencesRepository.setWindowHeight(windowScope.window.height)
                }
            }
        }

        // Used as the key for the effects below, so they run again if the window instance changes.
        val awtWindow = window

        if (!isMacOs) {
            LaunchedEffect(awtWindow) {
                // Icons are set once per window, and only off macOS.
                awtWindow.iconImages = WindowIconLoader.load()
            }
        }

        // Register the window with the platform layer
        DisposableEffect(awtWindow) {
            // NativeSetup.initialize runs each time this effect enters; only the window
            // registration is undone on dispose.
            ActiveWindowProvider.register(awtWindow)
            NativeSetup.initialize()
            onDispose {
                ActiveWindowProvider.unregister(awtWindow)
            }
        }

        // Fetched from Koin's root scope on every composition, then attached and detached per
        // window by the effect below.
        val foregroundFeatureRefresher = getKoin().scopeRegistry.rootScope.get<ForegroundFeatureRefresher>()
        DisposableEffect(awtWindow) {
            foregroundFeatureRefresher.attach(awtWindow)
            onDispose {
                foregroundFeatureRefresher.detach(awtWindow)
            }
        }

        // The minimum window size includes the custom shell chrome where it is drawn
        val includeShellChrome = !isMacOs
        val density = LocalDensity.current

        // SideEffect runs after every successful composition, so the minimum size is applied again
        // when density changes. On macOS the chrome height passed is 0.
        SideEffect {
            awtWindow.minimumSize = WindowChromeSupport.preferredWindowSize(
                includeShellChrome = includeShellChrome,
                shellChromeHeight = if (includeShellChrome) {
                    with(density) { ShellWindowChrome.chromeHeight.roundToPx() }
                } else {
                    0
                }
            )
        }

        val backgroundSyncService = koinInject<BackgroundSyncService>()
        val collectionProgressSource = koinInject<CollectionProgressSource>()
        val sourcesViewModel = koinInject<FilesSourceViewModel>()

        // Collected as state so changes recompose this function and restart the exit-when-done
        // effect below.
        val backgroundSyncStates by backgroundSyncService.syncStatuses.collectAsState()
        val collectionStatuses by collectionProgressSource.syncDebugStatus.collectAsState()

        val aboutViewModel = koinInject<AboutViewModel>()
        // Tied to this composition, so drop work launched in it is cancelled when WindowContent
        // leaves.
        val dropTargetScope = rememberCoroutineScope()

        // Windows-specific frame setup
        if (OperatingSystem.current() == OperatingSystem.WINDOWS) {
            LaunchedEffect(awtWindow) {
                try {
                    // Any exception is swallowed, so the window is still shown if the frame setup
                    // fails.
                    FrameDecorationApplier.makeFramelessWithDragSupport(awtWindow)
                } catch (e: Exception) {
                    // Ignore
                }
            }
        }

        // macOS: register the About handler while this window is composed and configure the title bar
        if (isMacOs) {
            DisposableEffect(aboutViewModel) {
                // registerAboutHandler returns its own unregister function, which runs on dispose
                // or when aboutViewModel changes.
                val unregister = registerAboutHandler(aboutViewModel)
                onDispose { unregister() }
            }
            LaunchedEffect(awtWindow) {
                try {
                    // MacTitleBarSetup(awtWindow) returns a function that is called with this
                    // effect's CoroutineScope.
                    MacTitleBarSetup(awtWindow)(this)
                } catch (e: Exception) {
                    // Ignore
                }
            }
        }

        // File drag and drop onto the window
        DisposableEffect(awtWindow, sourcesViewModel) {
            // Returns a remover, which is called on dispose; the drop target is installed again
            // when the window or view model changes.
            val removeDropTarget = DesktopFileDropHandler.installDropTarget(
                window = awtWindow,
                scope = dropTargetScope,
                callback = sourcesViewModel::syncSelectedFolders
            )
            onDispose {
                removeDropTarget()
            }
        }

        // Whether the confirmation dialog for closing with pending syncs is shown
        var showSyncBanner by remember { mutableStateOf(false) }

        // Both the close handler and the dialog's destructive button launch StartupSyncTask in
        // this scope.
        val closeHandlerCoroutineScope = rememberCoroutineScope()

        // Close request: ask for confirmation while syncs are pending, otherwise cancel running syncs first or exit
        val handleCloseRequest: () -> Unit = remember(
            backgroundSyncService,
            collectionProgressSource,
            closeHandlerCoroutineScope,
            windowScope,
            applicationScope
        ) {
            {
                // Checks run in order. Pending syncs show the dialog and nothing exits. An active
                // source sync launches StartupSyncTask. Only when neither applies does exitApp run
                // directly. The remember keys keep the lambda stable, and it still sets
                // showSyncBanner through the state delegate.
                if (hasPendingSync(backgroundSyncService, collectionProgressSource)) {
                    showSyncBanner = true
                } else if (SyncStatusHelper.hasActive(backgroundSyncService.sourceSyncStates.value)) {
                    closeHandlerCoroutineScope.launch {
                        StartupSyncTask(applicationScope, backgroundSyncService, windowScope)(this)
                    }
                } else {
                    exitApp(applicationScope)
                }
            }
        }

        // Register close handler
        UpdateAvailabilityChecker.register(handleCloseRequest)
        // Passes the current handler to MainApplication's closeHandler and to the quit handler
        // after every composition. UpdateAvailabilityChecker.register above runs during
        // composition itself.
        SideEffect {
            onCloseHandlerChange(handleCloseRequest)
            registerQuitHandler(handleCloseRequest)
        }

        // Once the pending syncs are done while the dialog is shown, close the dialog and exit
        LaunchedEffect(backgroundSyncStates, collectionStatuses, showSyncBanner) {
            // Restarts whenever either status flow emits or the dialog opens or closes. For
            // example, with the dialog shown and one background sync pending, the status change
            // when that sync finishes restarts this effect; hasPendingSync is now false, so the
            // dialog closes and the app exits.
            if (showSyncBanner && !hasPendingSync(backgroundSyncService, collectionProgressSource)) {
                showSyncBanner = false
                exitApp(applicationScope)
            }
        }

        // localFlag is false for all window content, including the dialog.
        CompositionLocalProvider(localFlag provides false) {
            AppWindowStateProvider {
                MainWindowLayout(
                    showChrome = includeShellChrome,
                    windowState = windowState,
                    onClose = handleCloseRequest,
                    awtWindow = awtWindow,
                    onMaximize = onMaximize,
                    isMacOs = isMacOs,
                    windowScope = windowScope
                )
            }

            if (showSyncBanner) {
                // Dismissing hides the dialog and also clears the pending close held by
                // UpdateAvailabilityChecker. Both dismiss paths, the dialog's own dismiss and
                // "Finish sync", use this lambda.
                val onDismissSyncDialog: () -> Unit = remember {
                    {
                        showSyncBanner = false
                        UpdateAvailabilityChecker.cancelPendingClose()
                    }
                }
                // Not remembered, so a new lambda is built on each composition; it takes the same
                // path as the active-sync branch of the close handler.
                val onCancelSyncAndClose: () -> Unit = {
                    closeHandlerCoroutineScope.launch {
                        StartupSyncTask(applicationScope, backgroundSyncService, windowScope)(this)
                    }
                }
                // The title and message come from summaries of both status flows' current values.
                val closeWarning = SyncStatusHelper.closeWarning(
                    SyncStatusHelper.backgroundSummary(backgroundSyncService.syncStatuses.value),
                    SyncStatusHelper.collectionSummary(collectionProgressSource.syncDebugStatus.value)
                )
                // "Finish sync" keeps the app open; the effect above exits once nothing is
                // pending. The destructive action runs StartupSyncTask.
                TangleDialog(
                    TangleDialogHeader(closeWarning.title, closeWarning.message),
                    onDismissSyncDialog,
                    width = TangleDialogWidth.Compact,
                    bodyMode = TangleDialogBodyMode.None,
                    footer = TangleDialogFooter(
                        "Cancel sync and close",
                        onCancelSyncAndClose,
                        primaryDestructive = true,
                        dismissLabel = "Finish sync",
                        onDismiss = onDismissSyncDialog
                    )
                )
            }
        }
    }

    /**
     * Reads the flows' current values once instead of observing them; the close handler and the
     * exit effect both call it again whenever they need a fresh answer.
     */
    internal fun hasPendingSync(
        backgroundSyncService: BackgroundSyncService,
        collectionProgressSource: CollectionProgressSource
    ) : Boolean {
        return SyncStatusHelper.hasPending(
            backgroundSyncService.syncStatuses.value,
            collectionProgressSource.syncDebugStatus.value
        )
    }

    internal suspend fun cancelSyncs(
        backgroundSyncService: BackgroundSyncService,
        scope: FrameWindowScope
    ) {
        // Selects only the source ids whose state is SyncState.Completed; for {a: Completed, b:
        // Running}, only a is passed to cancelSync. runCatching drops each failure.
        val completedSourceIds = backgroundSyncService.sourceSyncStates.value
            .filterValues { it is SyncState.Completed }
            .keys
        // A failure for one source does not stop the others
        completedSourceIds.forEach { source ->
            runCatching { backgroundSyncService.cancelSync(source) }
        }
        // Callers resume only after a fixed 250 ms pause that follows the last cancelSync call.
        delay(250.milliseconds)
    }

    @Composable
    private fun FrameWindowScope.MainWindowLayout(
        showChrome: Boolean,
        windowState: WindowState,
        onClose: () -> Unit,
        awtWindow: ComposeWindow,
        onMaximize: () -> Unit,
        isMacOs: Boolean,
        windowScope: FrameWindowScope
    ) {
        // Fills the whole window; the chrome, when present, sits above App at the top left.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(DesignColors.ContrastTheme.ContrastPrimary.tone1),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // Custom window chrome where the system title bar is not used
            if (showChrome) {
                // Arguments in order: title, maximized flag, close, minimize via
                // WindowChromeSupport, and maximize toggle. The trailing lambda wraps the given
                // title bar content in the drag area.
                ShellWindowChrome.ShellWindowChrome(
                    AppWindowTitle.withFlavorPrefix(),
                    windowState.placement == WindowPlacement.Maximized,
                    { onClose() },
                    { WindowChromeSupport.minimizeWindow(awtWindow) },
                    onMaximize
                ) { modifier, titleBarContent ->
                    TitleBarArea(
                        windowScope = windowScope,
                        onMaximize = onMaximize,
                        modifier = modifier,
                        titleBarContent = titleBarContent
                    )
                }
            }

            // On macOS the title bar area is provided to the app content instead
            val macTitleBar: (@Composable (Modifier, @Composable () -> Unit) -> Unit)? =
                if (isMacOs) { modifier, titleBarContent ->
                    TitleBarArea(
                        windowScope = windowScope,
                        onMaximize = onMaximize,
                        modifier = modifier,
                        titleBarContent = titleBarContent
                    )
                } else null

            // App gets the title bar slot only on macOS, and null elsewhere, where the shell
            // chrome above already provides it.
            App(macTitleBar, onMaximize, { onClose() })
        }
    }


    @Composable
    private fun FrameWindowScope.TitleBarArea(
        windowScope: FrameWindowScope,
        onMaximize: () -> Unit,
        modifier: Modifier,
        titleBarContent: @Composable () -> Unit
    ) {
        // Delegates to WindowChromeSupport with the explicit windowScope, even though the receiver
        // is also a FrameWindowScope; onMaximize is passed along with the content.
        WindowChromeSupport.DesktopWindowTitleBarDragArea(
            windowScope,
            modifier,
            onMaximize,
            titleBarContent
        )
    }
}
