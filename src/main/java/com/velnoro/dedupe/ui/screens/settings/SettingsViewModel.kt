package com.velnoro.dedupe.ui.screens.settings

import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.domain.sync.collection.CollectionSync
import com.velnoro.p3.logging.AppLogger
import com.velnoro.app.ui.auth.AuthViewModel
import com.velnoro.app.ui.auth.UsernameViewModel
import com.velnoro.p3.platform.auth.AccountService
import com.velnoro.p3.platform.auth.AuthRepository
import com.velnoro.p3.platform.auth.AuthSession
import com.velnoro.p3.platform.auth.AuthStateSource
import com.velnoro.p3.platform.auth.EmailConfirmationCoordinator
import com.velnoro.p3.platform.backup.BackupService
import com.velnoro.p3.platform.db.DbResult
import com.velnoro.p3.platform.db.resolveDatabaseFolder
import com.velnoro.p3.platform.features.FeatureFlags
import com.velnoro.p3.platform.context.PlatformContext
import com.velnoro.p3.platform.rekordbox.RekordboxBackupService
import kotlinx.coroutines.CoroutineScope

/**
 * Facade consumed by the Settings screen: exposes the repositories and
 * services the settings UI reaches into (`settingsViewModel.preferences`,
 * `connector`, etc.) and builds the auth components on demand.
 */
class SettingsViewModel(
    val platform: PlatformContext,
    val preferences: PreferencesRepository,
    val feedback: FeedbackSink,
    private val features: FeatureFlags,
    private val analytics: AnalyticsTracker,
    /** Notified when a database has been opened. */
    val navigator: StorageSettingsController,
    private val stateHolder: LibrarySettingsViewModel,
    val connector: BackupService,
    /** Rekordbox backup service */
    val rekordboxSync: RekordboxBackupService,
    val authClient: AuthStateSource?,
    val authState: AuthSession?,
    val emailCoordinator: EmailConfirmationCoordinator?,
    private val accountService: AccountService?,
    private val appLogger: AppLogger?,
    /** Used to construct [UsernameViewModel]. */
    private val oauthSession: AuthRepository?,
    val screenId: String,
    private val collectionSync: CollectionSync?,
) {
    /**
     * Records the fixed "Settings" screen name rather than [screenId], so every instance reports
     * under the same label.
     */
    fun trackScreen() {
        analytics.trackScreen("Settings")
    }

    /**
     * Builds an [AuthViewModel]. Returns null when any of its dependencies
     * hasn't been injected, so the call site can treat it as a soft
     * capability check.
     */
    fun createAuthComponent(scope: kotlinx.coroutines.CoroutineScope): AuthViewModel? {
        // Any missing dependency, not just the client, makes the whole component unavailable; the
        // checks run before anything is constructed, so no partial view model is ever built.
        val client = authClient ?: return null
        val accounts = accountService ?: return null
        val logger = appLogger ?: return null
        val emails = emailCoordinator ?: return null
        // The connectivity flag is read once here, so a component built earlier keeps the value it
        // saw at creation even if the flag later changes.
        return AuthViewModel(
            accountService = accounts,
            authStateSource = client,
            emailConfirmationCoordinator = emails,
            appLogger = logger,
            scope = scope,
            preferences = preferences,
            isLoggedIn = kotlinx.coroutines.flow.MutableStateFlow(features.isConnectivityEnabled()),
        )
    }

    /**
     * Builds a [UsernameViewModel]. Returns null when [oauthSession] hasn't
     * been injected.
     */
    fun createOAuthComponent(scope: kotlinx.coroutines.CoroutineScope): UsernameViewModel? {
        // Unlike [createAuthComponent], this depends on [oauthSession] alone, so it can return a
        // component even when the auth path returns null.
        val repo = oauthSession ?: return null
        return UsernameViewModel(
            service = repo,
            scope = scope,
        )
    }

    /**
     * Resolves the database folder for [path]. Returns null for a blank path
     * and notifies [navigator] when the result is [DbResult.Success].
     */
    suspend fun openDatabase(path: String): DbResult? {
        // Blank or whitespace-only input returns null without touching the file system, which lets
        // callers tell "nothing entered" apart from a failed resolution.
        val target = path.takeIf { it.isNotBlank() } ?: return null
        val result = resolveDatabaseFolder(target)
        // Only a success triggers the notification; failures are returned to the caller unchanged
        // and leave the stored location event unlogged.
        if (result is DbResult.Success) {
            navigator.logDbLocationChanged()
        }
        return result
    }

    private companion object
}
