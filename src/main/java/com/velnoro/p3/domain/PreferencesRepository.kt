package com.velnoro.p3.domain

import kotlinx.coroutines.flow.Flow
import java.io.File

/**
 * The user's stored settings. Members that callers reach under a second name (setWidth and
 * setWindowWidth, autoBackupMode and getAutoBackupMode, ...) read and write the same setting.
 */
interface PreferencesRepository {
    /** When the library is backed up on its own. The when over it covers exactly these three. */
    enum class AutoBackupMode {
        NEVER, ON_APP_CLOSE, AFTER_SYNC;

        companion object {
            val ON_EXIT = ON_APP_CLOSE
            val ON_CLOSE = ON_APP_CLOSE
        }
    }

    /** The Bandcamp lists chosen for sync; [withSelection] gives the same instance when nothing changes. */
    data class BandcampSyncLists(val selectedIds: Set<String> = emptySet()) {
        fun withSelection(id: String, selected: Boolean): BandcampSyncLists =
            if ((id in selectedIds) == selected) this else copy(selectedIds = if (selected) selectedIds + id else selectedIds - id)
    }

    /** The Bandcamp lists the sidebar shows. */
    interface BandcampLists {
        fun idsFor(isLoggedIn: Boolean): Set<String>
    }

    // Window
    fun windowWidth(): Int
    fun windowHeight(): Int
    fun windowMaximized(): Boolean
    fun setWindowWidth(width: Int)
    fun setWindowHeight(height: Int)
    fun setWindowMaximized(maximized: Boolean)
    fun setWidth(width: Int) = setWindowWidth(width)
    fun setHeight(height: Int) = setWindowHeight(height)
    fun setMaximized(maximized: Boolean) = setWindowMaximized(maximized)
    fun setInspectorExpanded(expanded: Boolean)

    // Analytics and account
    fun isAnalyticsEnabled(): Boolean
    fun setAnalyticsEnabled(enabled: Boolean)
    fun getAnalyticsId(): String
    fun lastLoginEmail(): String?
    fun saveLastLoginEmail(email: String)
    val account: String?

    // First run
    /** Whether the first run's onboarding was finished or skipped. */
    fun isOnboardingCompleted(): Boolean
    fun setOnboardingCompleted(completed: Boolean)

    // Backups
    fun autoBackupMode(): AutoBackupMode
    fun getAutoBackupMode(): AutoBackupMode = autoBackupMode()
    fun setAutoBackupMode(mode: AutoBackupMode)
    fun getAutoBackupKeepCount(): Int
    fun backupFolder(): String?
    fun setBackupFolder(folder: String?)

    // Library and sync
    fun isCollectionSyncEnabled(): Boolean
    fun isMetadataSyncEnabled(): Boolean
    fun isMergeDialogEnabled(): Boolean
    fun setMergeDialogEnabled(enabled: Boolean)
    val syncWaitNoticeHidden: Boolean
    fun lastScanTimeMillis(): Long?
    fun setLastScanTime(timeMillis: Long)
    val autoMerge: Flow<Boolean>
    val autoMergeDefault: Boolean
    val autoMergeEnabled: Boolean
    fun saveSidebarKeys(keys: List<String>)
    fun loadSidebarKeys(): List<String>
    fun knownPresetIds(): Set<String>
    fun bundledPresetsEnabled(): Boolean
    fun saveKnownPresetIds(ids: Set<String>)
    fun markBundledSeeded(seeded: Boolean)
    fun isShowFolders(): Boolean
    fun setShowFolders(show: Boolean)
    fun setShowStars(show: Boolean)
    fun setDiscardTriageDefaults(discard: Boolean)
    fun setCleanupEmptyPlaylistsWithTrack(cleanup: Boolean)
    fun setCleanupEmptyPlaylistsOnRemoval(cleanup: Boolean)
    fun setApplyAudioTrimMusic(apply: Boolean)
    fun setDeletePropagationEnabled(enabled: Boolean)
    fun setAudioCacheEnabled(enabled: Boolean)
    fun setAudioCacheLimit(bytes: Long)
    fun shellFlagEnabled(): Boolean
    fun setShellFlagEnabled(enabled: Boolean)
    fun setDebugFlavor(enabled: Boolean)

    /** Emits the key of each setting that changes. */
    fun preferenceChanges(): Flow<String>

    // Sources
    fun savedUsername(): String?
    fun saveUsername(username: String)
    fun getUsername(): String?
    fun setUsername(username: String)
    fun youTubeUsername(): String?
    fun saveYouTubeUsername(username: String)
    fun discogsUsername(): String?
    fun appleMusicAccountName(): String?
    fun appleMusicStorefrontName(): String?
    fun setAppleMusicStorefrontName(name: String)
    /** The Rekordbox library folder the user chose; blank when none is set. */
    val rekordboxLibraryPath: String
    fun setRekordboxLibraryPath(path: String)
    fun rekordboxBackupPath(): String

    // Bandcamp
    val bandcamp: BandcampLists
    fun isBandcampEnabled(): Boolean
    fun bandcampEnabledFlow(): Flow<Boolean>
    fun setBandcampSyncEnabled(enabled: Boolean)
    fun setBandcampAutoSyncEnabled(enabled: Boolean)
    fun bandcampSyncLists(): BandcampSyncLists
    fun bandcampSyncListsFlow(): Flow<BandcampSyncLists>
    fun setBandcampSyncLists(lists: BandcampSyncLists)
    fun bandcampCookie(): String?
    fun fullAccessOption(): Boolean
    fun setFullAccessOption(enabled: Boolean)
    fun bandcampPurchasesViaSubsonic(): Boolean
    fun autoDownloadDeviceId(): String?
    fun setAutoDownloadDeviceId(deviceId: String?)
    fun downloadFormatIds(): String?
    fun setDownloadFormatIds(ids: String)
    fun preferredDownloadFormat(): String?

    /** Counts changes to the download settings, so views that show them can refresh. */
    fun downloadSettingsVersion(): Flow<Int>

    companion object {
        /** Rekordbox's own library folder, where it keeps master.db. */
        fun defaultRekordboxLibraryPath(): String =
            File(System.getenv("APPDATA") ?: File(System.getProperty("user.home"), "Library").path, "Pioneer/rekordbox").path

        fun defaultRekordboxPath(): String = defaultRekordboxLibraryPath()
    }
}
