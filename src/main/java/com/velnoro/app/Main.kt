package com.velnoro.app

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window

import com.velnoro.p3.analytics.CollectionObserver
import com.velnoro.p3.app.background.BackgroundStateMonitor
import com.velnoro.p3.analytics.product.ProductAnalytics
import com.velnoro.p3.analytics.product.ProductAnalyticsConfig
import com.velnoro.p3.api.sharedplaylist.SharedPlaylistLinks
import com.velnoro.p3.data.file.maybeInstallSabAutobackupWatcher
import com.velnoro.p3.di.analyticsModule
import com.velnoro.p3.di.coreModule
import com.velnoro.p3.di.dataModule
import com.velnoro.p3.di.databaseModule
import com.velnoro.p3.di.domainModule
import com.velnoro.p3.di.initKoin
import com.velnoro.p3.di.integrationsModule
import com.velnoro.p3.di.networkModule
import com.velnoro.p3.di.platformModule
import com.velnoro.p3.di.playbackModule
import com.velnoro.p3.di.syncModule
import com.velnoro.p3.di.uiModule
import com.velnoro.p3.di.updateModule
import com.velnoro.p3.diagnostics.NativeErrorReporting
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.applink.AppLinkRouter
import com.velnoro.p3.domain.capture.CaptureCoordinator
import com.velnoro.p3.domain.core.LibraryRepository
import com.velnoro.p3.domain.feedback.FeedbackCoordinator
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.sync.collection.CollectionSync
import com.velnoro.p3.domain.update.DevUpdateService
import com.velnoro.p3.domain.update.UpdateInstaller
import com.velnoro.p3.domain.update.acquireSingleInstanceLock
import com.velnoro.p3.domain.update.clearUpdateApplyRequest
import com.velnoro.p3.domain.update.forwardToRunningInstance
import com.velnoro.p3.domain.update.isUpdateApplyPending
import com.velnoro.p3.domain.update.registerAppVersion
import com.velnoro.p3.domain.update.setDeepLinkListener
import com.velnoro.p3.logging.AppLogger
import com.velnoro.tangle.platform.DesktopBranch
import com.velnoro.tangle.platform.ImageReaderSetup
import com.velnoro.tangle.platform.MprisPoller
import com.velnoro.tangle.platform.OperatingSystem
import com.velnoro.tangle.platform.PlatformPathFixes
import com.velnoro.tangle.platform.UrlSchemeRegistrar
import com.velnoro.tangle.platform.isTangleUrl
import com.velnoro.p3.platform.acoustid.warmScannerHolder
import com.velnoro.p3.platform.activation.AppActivation
import com.velnoro.p3.platform.backup.BackupService
import com.velnoro.p3.platform.bandcampdownloads.BandcampDownloadObserver
import com.velnoro.p3.platform.bandcampdownloads.BandcampDownloadResolver
import com.velnoro.tangle.platform.billing.initializeBillingClient
import com.velnoro.p3.platform.features.analyticsFeatureFlags
import com.velnoro.p3.platform.features.isNativeErrorReportingEnabled
import com.velnoro.p3.platform.macappstore.MacAppStoreLibraryHandover
import com.velnoro.p3.platform.macappstore.MacAppStoreMigrator
import com.velnoro.p3.platform.matchcache.InMemoryMatchCache
import com.velnoro.p3.platform.matchcache.MatchCache
import com.velnoro.p3.platform.matchcache.MatchQueue
import com.velnoro.p3.platform.tangle.PlaylistMatchReadiness
import com.velnoro.p3.platform.tangle.TransportListeners
import com.velnoro.p3.ui.shell.DesktopPaths
import com.velnoro.fileimport.ui.window.launchTangleApplication

import java.awt.Desktop
import java.awt.Taskbar
import java.awt.desktop.OpenURIEvent
import java.awt.desktop.QuitEvent
import java.awt.desktop.QuitResponse
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

import javax.imageio.ImageIO

import kotlin.concurrent.thread
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import org.koin.core.Koin
import org.koin.core.error.NoDefinitionFoundException
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Returns true if the given launch argument is a shared-playlist link or a Tangle URL.
 */
private fun isDeepLink(arg: String): Boolean =
    SharedPlaylistLinks.isSharedPlaylistLink(arg) || arg.isTangleUrl()

/**
 * Koin instance, set once DI is started; null until then.
 */
@Volatile
private var koin: Koin? = null

/**
 * Deep links can arrive before Koin and the app link router are ready.
 * Buffer them until Koin is started.
 */
private val pendingDeepLinks = Collections.synchronizedList(mutableListOf<String>())

private val updateService by lazy { DevUpdateService() }

/**
 * Invoked instead of quitting when the OS requests the app to quit; null means quit directly.
 */
@Volatile
private var closeAction: (() -> Unit)? = null
private val shutdownStarted = AtomicBoolean(false)

private val flushTimeout = 5.seconds
private val shortBackupTimeout = 10.seconds
private val longBackupTimeout = 10.minutes

private val logger: AppLogger
    get() = AppLogger.get()

fun main(args: Array<String>) {
    ProductAnalytics.start(version = "2.5.1", distributionChannel = "desktop_direct")

    // Set macOS Dark Mode appearance if applicable
    if (OperatingSystem.current() == OperatingSystem.MACOS) {
        // This property must be set before any AWT or Swing class initialises, which is why it
        // comes first.
        System.setProperty("apple.awt.application.appearance", "NSAppearanceNameDarkAqua")
    }

    registerOpenUriHandler()

    registerQuitHandler()

    PlatformPathFixes.applyAll()
    maybeInstallSabAutobackupWatcher()

    ImageReaderSetup.install()

    MprisPoller.start()

    if (isNativeErrorReportingEnabled()) {
        NativeErrorReporting.install()
    }

    // Silence JAudioTagger's logging
    java.util.logging.Logger.getLogger("org.jaudiotagger").level = java.util.logging.Level.OFF

    logger.debug("TangleMain") { "Tangle Startup - Branch Detected: '${DesktopBranch.current()}'" }

    System.setProperty("tangle.distributionChannel", "desktop_direct")

    initializeBillingClient()

    if (!acquireSingleInstanceLock()) {
        // Another instance is running. Forward our deep link to it and exit; if it can't be
        // forwarded, show a warning.
        val firstArg = args.firstOrNull(::isDeepLink)
        // A null link still gets forwarded, which asks the running instance only to come to the
        // front.
        val forwarded = forwardToRunningInstance(firstArg)
        if (!forwarded) {
            javax.swing.JOptionPane.showMessageDialog(
                null as java.awt.Component?,
                "Tangle is already open.",
                "Tangle",
                javax.swing.JOptionPane.INFORMATION_MESSAGE
            )
        }
        // The second instance halts at once, before DI or any window starts, so it never touches
        // the database the running instance holds.
        Runtime.getRuntime().halt(0)
    }

    // Dev-channel self-update apply path: a tangle-dev:// link from the args (or, on macOS,
    // from the open-URI handler) may ask the update service to apply a staged update.
    if (isDevBuild()) {
        // On macOS a cold-start link arrives through the open-URI handler rather than the
        // arguments, so the handler must already be registered above.
        val applyLink = args.firstOrNull(::isDeepLink) ?: awaitColdStartDeepLink()
        if (applyLink != null &&
            applyLink.startsWith("tangle-dev://") &&
            updateService.applyFromDeepLink(applyLink)
        ) {
            // A successful apply exits before DI starts, so the staged update can replace files
            // that a running app would otherwise hold open.
            Runtime.getRuntime().halt(0)
        }
    }

    MacAppStoreLibraryHandover.runIfNeeded()

    val appModule = module {
        single(named("appVersion")) { "2.5.1" }
    }

    val koinApp = initKoin(
        coreModule,
        appModule,
        databaseModule,
        dataModule,
        domainModule,
        playbackModule,
        syncModule,
        platformModule,
        networkModule,
        integrationsModule,
        analyticsModule,
        updateModule,
        uiModule
    )

    warmScannerHolder()
    // Publishing koin here switches offerOrBufferDeepLink from buffering to routing; links that
    // arrive between this line and the flush below go straight to the router.
    koin = koinApp.koin

    // Configure product analytics now that preferences are available from DI.
    koinApp.koin.getOrNull<PreferencesRepository>()?.let { repo ->
        val collectionObserver = koinApp.koin.getOrNull<CollectionObserver>()
        ProductAnalytics.configure(
            ProductAnalyticsConfig(
                repo::isAnalyticsEnabled,
                repo::getAnalyticsId,
                { collectionObserver?.current() ?: emptyMap() },
                analyticsFeatureFlags()
            )
        )
    }

    registerAppVersion(koinApp.koin, "2.5.1")

    // Offer the Mac App Store library migration.
    koinApp.koin.get<CoroutineScope>(named("AppScope")).launch {
        MacAppStoreMigrator(
            koinApp.koin.get<LibraryRepository>(),
            koinApp.koin.get<FeedbackCoordinator>()
        ).offerMigration()
    }

    // The flush must follow the koin assignment, otherwise the drained links would just be
    // buffered again and never delivered.
    flushBufferedLinks()

    // Handle a deep-link URL in the initial args.
    args.firstOrNull(::isDeepLink)?.let { deepLinkUri ->
        offerOrBufferDeepLink(deepLinkUri)
    }

    // Scheme registration runs on a daemon thread so it does not delay startup or keep the JVM
    // alive at exit.
    thread(isDaemon = true, name = "app-link-scheme") {
        UrlSchemeRegistrar.register(OperatingSystem.current(), DesktopBranch.current())
    }

    // Links forwarded by another instance; null only brings the app to the front.
    setDeepLinkListener { deepLinkUri ->
        if (deepLinkUri == null) {
            AppActivation.bringToFront()
        } else {
            offerOrBufferDeepLink(deepLinkUri)
        }
    }

    if (isDevBuild()) {
        updateService.startPolling(::offerOrBufferDeepLink)
    }

    koinApp.koin.getOrNull<CollectionSync>()?.startSync()

    koinApp.koin.getOrNull<BandcampDownloadObserver>()?.start()
    koinApp.koin.getOrNull<BandcampDownloadResolver>()?.start()

    // Resolved only to create the singleton.
    koinApp.koin.getOrNull<CaptureCoordinator>()

    startMediaRemoteObserver()
    startPlaybackSync()
    startMprisBridge()

    // Keep playlist match readiness up to date on transport changes.
    koinApp.koin.getOrNull<PlaylistMatchReadiness>()?.let { readiness ->
        val scope = koinApp.koin.get<CoroutineScope>(named("AppScope"))
        val transport = koinApp.koin.getOrNull<TransportListeners>()
        if (transport != null) {
            val matchCache = koinApp.koin.getOrNull<MatchCache>()
            val queue = koinApp.koin.getOrNull<MatchQueue>()
            // Each transport change rechecks readiness, drops the in-memory match cache and drains
            // the queue, so matches are recomputed against the new transport.
            transport.addListener {
                readiness.recheck()
                (matchCache as? InMemoryMatchCache)?.invalidate()
                queue?.drain()
            }
        }
        scope.launch { readiness.observe() }
    }

    launchTangleApplication {
        // The main window: its close request (asking first while a sync is pending) ends in
        // exitApp, and once it is composed the OS quit request takes the same path
        // (registerQuitHandler), so the backup and update steps of shutdown run.
        MainComposables.mainWindowContent(this)
        LaunchedEffect(Unit) {
            setDockIcon()
        }
    }
}

/**
 * Routes the OS quit request to [handler], the main window's close request: until it is set an OS
 * quit request quits directly; from then on it is cancelled and the window decides.
 */
internal fun registerQuitHandler(handler: () -> Unit) {
    closeAction = handler
}

/** Leaves the app through [shutdown]: the backup, the update steps, then the exit. */
internal fun exitApp(scope: ApplicationScope) = scope.shutdown()

private fun isDevBuild(): Boolean =
    UrlSchemeRegistrar.schemeFor(DesktopBranch.current()) == "tangle-dev"

/**
 * On macOS, waits up to 500 ms for a deep link buffered by the open-URI handler.
 */
private fun awaitColdStartDeepLink(): String? {
    if (OperatingSystem.current() != OperatingSystem.MACOS) {
        return null
    }
    // Without a known app path there is no registered URL scheme to deliver a link, so waiting
    // would be pointless.
    if (UrlSchemeRegistrar.getAppPath() == null) {
        return null
    }
    // The deadline is 500 ms in nanoseconds, polled every 25 ms, so the check runs about 20 times
    // before giving up.
    val deadline = System.nanoTime() + 500_000_000L
    while (System.nanoTime() < deadline) {
        // The link is peeked, not removed, so it stays buffered and is still delivered to the
        // router by the later flush.
        val link = synchronized(pendingDeepLinks) {
            pendingDeepLinks.firstOrNull()
        }
        if (link != null) {
            return link
        }
        Thread.sleep(25L)
    }
    return null
}

private fun onOpenUri(event: OpenURIEvent) {
    val uri = event.uri.toString()
    offerOrBufferDeepLink(uri)
}

private fun onQuit(event: QuitEvent, response: QuitResponse) {
    val action = closeAction
    if (action == null) {
        response.performQuit()
    } else {
        // The OS quit is cancelled because shutdown decides for itself whether to exit, and may
        // keep the app open when an update fails.
        response.cancelQuit()
        action.invoke()
    }
}

/**
 * Registers a handler for URIs the OS delivers to the app (e.g. `open tangle://...` on macOS).
 * Links arriving before Koin is started are buffered by [offerOrBufferDeepLink].
 */
private fun registerOpenUriHandler() {
    if (!Desktop.isDesktopSupported()) {
        return
    }
    val desktop: Desktop = Desktop.getDesktop()
    if (!desktop.isSupported(Desktop.Action.APP_OPEN_URI)) return
    desktop.setOpenURIHandler { event -> onOpenUri(event) }
}

/**
 * Buffer deep links until Koin is started. Drained after Koin is bound. Links
 * arriving after Koin becomes available are offered to the app link router immediately.
 */
private fun offerOrBufferDeepLink(uri: String) {
    val currentKoin = koin
    if (currentKoin == null) {
        pendingDeepLinks.add(uri)
        return
    }
    // A failing or missing router counts as not handled, so a bad link is logged and ignored
    // rather than breaking startup or the listener.
    val handled = runCatching {
        currentKoin.getOrNull<AppLinkRouter>()?.offer(uri) ?: false
    }.getOrNull() == true
    if (handled) {
        logger.debug("TangleMain") { "offered deep link to the app link router" }
        AppActivation.bringToFront()
    } else {
        logger.debug("TangleMain") { "ignoring deep link that is not an invite or access-code link" }
    }
}

private fun flushBufferedLinks() {
    // The buffer is copied and cleared under one lock so a link added concurrently is neither lost
    // nor delivered twice.
    val drained = synchronized(pendingDeepLinks) {
        val copy = pendingDeepLinks.toList()
        pendingDeepLinks.clear()
        copy
    }
    drained.forEach(::offerOrBufferDeepLink)
}

/**
 * Installs a quit handler. If [closeAction] is set, the quit is cancelled and the action runs
 * instead; otherwise the quit proceeds.
 */
private fun registerQuitHandler() {
    if (!Desktop.isDesktopSupported()) return
    val desktop = Desktop.getDesktop()
    if (!desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) return
    desktop.setQuitHandler(::onQuit)
}

/**
 * Sets the window icon images at several sizes, scaled from the bundled icon resource.
 */
private fun java.awt.Frame.setWindowIcon() {
    try {
        val iconPath = DesktopPaths.Icon.resourcePath()
        val raw = object {}.javaClass.getResourceAsStream(iconPath)?.use { stream ->
            ImageIO.read(stream)
        }
        if (raw == null) {
            logger.warn("TangleMain") { "Failed to load Windows window icon resource: $iconPath" }
            return
        }

        // The icon is pre-scaled to common sizes so the window system can pick a close match for
        // the title bar and task switcher.
        val sizes = intArrayOf(16, 24, 32, 48, 64, 128, 256)
        val icons = sizes.map { size ->
            java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_ARGB).apply {
                val g2d = createGraphics()
                g2d.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
                    java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC)
                g2d.drawImage(raw, 0, 0, size, size, null)
                g2d.dispose()
            }
        }

        iconImages = icons
    } catch (e: Throwable) {
        logger.warn("TangleMain") { "Failed to update Windows window icon: ${e.message}" }
    }
}

private fun setDockIcon() {
    if (!Taskbar.isTaskbarSupported()) {
        return
    }

    val taskbar = Taskbar.getTaskbar()
    if (!taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) {
        return
    }

    // Load icon from resources
    try {
        val iconPath = DesktopPaths.Icon.resourcePath()
        val image = object {}.javaClass.getResourceAsStream(iconPath)?.use { stream ->
            ImageIO.read(stream)
        }
        if (image != null) {
            taskbar.iconImage = image
        } else {
            logger.warn("TangleMain") { "Failed to load macOS Dock icon resource: $iconPath" }
        }
    } catch (e: Throwable) {
        logger.warn("TangleMain") { "Failed to update macOS Dock icon: ${e.message}" }
    }
}

/**
 * macOS: the system's now-playing and media keys come through its private MediaRemote framework,
 * which no served package reaches from the JVM, so nothing is observed (stand-in).
 */
private fun startMediaRemoteObserver() = Unit

/**
 * Creates the background-state monitor, which from here on follows playback and the background
 * work (platform sync, cloud library, downloads) for the background-work indicator.
 */
private fun startPlaybackSync() {
    koin?.getOrNull<BackgroundStateMonitor>()
}

/**
 * Linux: the desktop's media-player bus (MPRIS over D-Bus) is a system service that no served
 * package here reaches, so the player is not published on it (stand-in, as MprisPoller is).
 */
private fun startMprisBridge() = Unit

private fun ApplicationScope.shutdown() {
    // Both the window close and the OS quit handler lead here, so the compare-and-set ensures only
    // the first caller runs the shutdown sequence.
    if (!shutdownStarted.compareAndSet(false, true)) {
        logger.debug("TangleMain") { "Shutdown already in progress; ignoring" }
        return
    }
    logger.debug("TangleMain") { "Shutdown starting" }

    val updateRepo = koin?.getOrNull<UpdateInstaller>()
    val applyPending = isUpdateApplyPending()
    // Install-on-exit is skipped while an explicit apply is pending, so the two update paths never
    // both run in one shutdown.
    val installOnExit = !applyPending && (updateRepo?.isInstallOnExitEnabled() == true)

    // Run pre-shutdown DB backup before tearing anything down.
    val backupCompleted = runShutdownBackup(applyUpdateBackup = applyPending || installOnExit)
    // Only a pending update apply requires a completed backup; an install-on-exit that fails to
    // back up still lets the app exit, it just skips staging the update.
    if (applyPending && !backupCompleted) {
        // Clearing the flag lets a later close request run shutdown again instead of being ignored
        // as already in progress.
        shutdownStarted.set(false)
        clearUpdateApplyRequest()
        notifyUpdateApplyFailure(
            "Tangle couldn't back up your library, so the update didn't install."
        )
        return
    }

    flushJvmPreferences()

    if (applyPending) {
        // A thrown exception or a missing installer counts as not launched, which keeps the app
        // running rather than exiting with no update.
        val launched = runCatching { updateRepo?.launchInstaller() ?: false }.getOrDefault(false)
        if (!launched) {
            // Keep the app open when the installer could not be launched.
            shutdownStarted.set(false)
            clearUpdateApplyRequest()
            notifyUpdateApplyFailure(
                "The update didn't install. This version is still running."
            )
            return
        }

        updateRepo?.let { r ->
            r.stagedPointer()?.let(r::consumeStage)
        }
    } else if (installOnExit && backupCompleted) {
        // Staging for exit happens only after a completed backup; a failure while staging is
        // swallowed and the app still exits.
        val stage = runCatching { updateRepo?.stageForExit() }.getOrNull()
        if (stage != null) {
            updateRepo?.consumeStage(stage)
        }
    }

    logger.debug("TangleMain") { "Shutdown: exiting" }
    // halt skips shutdown hooks and finalizers, so everything that must persist is flushed or
    // backed up above before this point.
    Runtime.getRuntime().halt(0)
}

/**
 * Flushes pending sync merge work (up to [flushTimeout]), then runs the DB backup on the IO
 * dispatcher if an update backup is requested or auto-backup is set to run on exit.
 * Returns whether shutdown may proceed.
 */
private fun runShutdownBackup(applyUpdateBackup: Boolean): Boolean {
    val currentKoin = koin
    if (currentKoin == null) {
        logger.debug("TangleMain") { "Shutdown: Koin not available; skipping backup" }
        // With no DI there is nothing to back up, so an ordinary exit proceeds, but an update
        // apply is refused because the library would be left without a backup.
        return !applyUpdateBackup
    }

    val prefs = currentKoin.getOrNull<PreferencesRepository>()
    if (prefs == null) {
        logger.debug("TangleMain") { "Shutdown: PreferencesRepository not available; skipping backup" }
        return !applyUpdateBackup
    }

    val autoBackupMode = try {
        prefs.getAutoBackupMode()
    } catch (e: Throwable) {
        logger.warn("TangleMain") { "Shutdown: failed reading auto-backup mode (${e::class.simpleName}: ${e.message})" }
        null
    }

    // Flush any pending sync merge work so DB changes land before backup.
    val queue = currentKoin.getOrNull<MatchQueue>()
    if (queue != null) {
        runBlocking {
            // The flush is bounded so a stuck queue cannot hold up exit; on timeout the backup
            // still runs, just without the unflushed work.
            val flushed = withTimeoutOrNull(flushTimeout) {
                queue.flush()
            }
            if (flushed == null) {
                logger.warn("TangleMain") { "Shutdown: sync merge flush timed out; continuing shutdown" }
            }
        }
    }

    // A plain exit backs up only when the auto-backup mode is ON_EXIT; a mode that failed to read
    // is null and so skips the backup.
    if (!applyUpdateBackup && autoBackupMode != PreferencesRepository.AutoBackupMode.ON_EXIT) {
        return true
    }

    val backupManager = currentKoin.getOrNull<BackupService>()
    if (backupManager == null) {
        logger.warn("TangleMain") { "Shutdown: backup service missing" }
        return !applyUpdateBackup
    }

    return try {
        // An update backup gets up to ten minutes because the update is aborted without it, while
        // an ordinary exit waits at most ten seconds.
        val timeout = if (applyUpdateBackup) longBackupTimeout else shortBackupTimeout

        // Run backup IO away from the calling thread.
        val result = runBlocking {
            withTimeoutOrNull(timeout) {
                withContext(Dispatchers.IO) {
                    logger.debug("TangleMain") { "Shutdown: running backup (update=$applyUpdateBackup)" }
                    backupManager.createBackup(
                        false,
                        prefs.getAutoBackupKeepCount()
                    )
                }
            }
        }
        // A null result here means the timeout elapsed, not that the backup returned nothing.
        if (result == null) {
            logger.warn("TangleMain") { "Shutdown: backup timed out" }
            !applyUpdateBackup
        } else {
            true
        }
    } catch (t: Throwable) {
        if (t is NoDefinitionFoundException) {
            logger.warn("TangleMain") { "Shutdown: backup skipped: missing DI binding (${t.message})" }
        } else {
            logger.error(
                "TangleMain",
                "Shutdown: backup failed (${t::class.simpleName}): ${t.message}",
                t
            )
        }
        !applyUpdateBackup
    }
}

/**
 * Flushes pending JVM Preferences writes; a failure is logged and does not block shutdown.
 */
private fun flushJvmPreferences() {
    try {
        java.util.prefs.Preferences.userRoot().flush()
    } catch (e: Throwable) {
        logger.warn("TangleMain") { "Shutdown: preferences flush failed (${e.message})" }
    }
}

private fun notifyUpdateApplyFailure(message: String) {
    // Without DI or a coordinator the failure goes unreported, but the app still stays open.
    val feedbackCoordinator = koin?.getOrNull<FeedbackCoordinator>() ?: return
    feedbackCoordinator.show(
        FeedbackMessage(
            windowId = "update-available",
            title = "Update didn't finish",
            body = message,
            logToIncidents = true,
            actionLabel = "Download page",
            action = { openInBrowser("https://www.vendor.example/product/download.html") },
            scrollToBottom = false,
            feedbackIntent = FeedbackIntent.ERROR,
        )
    )
}
