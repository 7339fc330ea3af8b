package com.velnoro.p3.data.preferences

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.PreferencesRepository.AutoBackupMode
import com.velnoro.p3.domain.PreferencesRepository.BandcampSyncLists
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.scan
import java.io.File
import java.util.UUID

/** The user's settings, kept in the [PreferenceFile]. */
class PreferencesRepositoryImpl(private val file: PreferenceFile) : PreferencesRepository {

    // Window
    override fun windowWidth(): Int = int(WINDOW_WIDTH, 1280)
    override fun windowHeight(): Int = int(WINDOW_HEIGHT, 800)
    override fun windowMaximized(): Boolean = bool(WINDOW_MAXIMIZED, false)
    override fun setWindowWidth(width: Int) = put(WINDOW_WIDTH, width)
    override fun setWindowHeight(height: Int) = put(WINDOW_HEIGHT, height)
    override fun setWindowMaximized(maximized: Boolean) = put(WINDOW_MAXIMIZED, maximized)
    override fun setInspectorExpanded(expanded: Boolean) = put(INSPECTOR_EXPANDED, expanded)

    // Analytics and account
    override fun isAnalyticsEnabled(): Boolean = bool(ANALYTICS_ENABLED, true)
    override fun setAnalyticsEnabled(enabled: Boolean) = put(ANALYTICS_ENABLED, enabled)

    /** A random id, made on first use and kept. */
    override fun getAnalyticsId(): String =
        file[ANALYTICS_ID] ?: UUID.randomUUID().toString().also { file[ANALYTICS_ID] = it }

    override fun lastLoginEmail(): String? = file[LAST_LOGIN_EMAIL]
    override fun saveLastLoginEmail(email: String) = put(LAST_LOGIN_EMAIL, email)
    override val account: String? get() = file[ACCOUNT]

    // First run
    override fun isOnboardingCompleted(): Boolean = bool(ONBOARDING_COMPLETED, false)
    override fun setOnboardingCompleted(completed: Boolean) = put(ONBOARDING_COMPLETED, completed)

    // Backups
    override fun autoBackupMode(): AutoBackupMode =
        file[AUTO_BACKUP_MODE]?.let { name -> AutoBackupMode.entries.firstOrNull { it.name == name } } ?: AutoBackupMode.AFTER_SYNC
    override fun setAutoBackupMode(mode: AutoBackupMode) = put(AUTO_BACKUP_MODE, mode.name)
    override fun getAutoBackupKeepCount(): Int = int(AUTO_BACKUP_KEEP_COUNT, 5)
    override fun backupFolder(): String? = file[BACKUP_FOLDER]?.takeIf { it.isNotBlank() }
    override fun setBackupFolder(folder: String?) { file[BACKUP_FOLDER] = folder }

    // Library and sync
    override fun isCollectionSyncEnabled(): Boolean = bool(COLLECTION_SYNC_ENABLED, true)
    override fun isMetadataSyncEnabled(): Boolean = bool(METADATA_SYNC_ENABLED, true)
    override fun isMergeDialogEnabled(): Boolean = bool(MERGE_DIALOG_ENABLED, true)
    override fun setMergeDialogEnabled(enabled: Boolean) = put(MERGE_DIALOG_ENABLED, enabled)
    override val syncWaitNoticeHidden: Boolean get() = bool(SYNC_WAIT_NOTICE_HIDDEN, false)
    override fun lastScanTimeMillis(): Long? = file[LAST_SCAN_TIME]?.toLongOrNull()
    override fun setLastScanTime(timeMillis: Long) = put(LAST_SCAN_TIME, timeMillis)
    override val autoMerge: Flow<Boolean>
        get() = file.observe(AUTO_MERGE).map { it?.toBooleanStrictOrNull() ?: autoMergeDefault }
    override val autoMergeDefault: Boolean get() = false
    override val autoMergeEnabled: Boolean get() = bool(AUTO_MERGE, autoMergeDefault)
    override fun saveSidebarKeys(keys: List<String>) = put(SIDEBAR_KEYS, keys.joinToString(LIST_SEPARATOR))
    override fun loadSidebarKeys(): List<String> = list(SIDEBAR_KEYS)
    override fun knownPresetIds(): Set<String> = list(KNOWN_PRESET_IDS).toSet()
    // No presets ship with the program: the example filters are seeded (seedExamplePresets) unless a bundle says otherwise.
    override fun bundledPresetsEnabled(): Boolean = bool(BUNDLED_PRESETS_ENABLED, false)
    override fun saveKnownPresetIds(ids: Set<String>) = put(KNOWN_PRESET_IDS, ids.joinToString(LIST_SEPARATOR))
    override fun markBundledSeeded(seeded: Boolean) = put(BUNDLED_PRESETS_SEEDED, seeded)
    override fun isShowFolders(): Boolean = bool(SHOW_FOLDERS, true)
    override fun setShowFolders(show: Boolean) = put(SHOW_FOLDERS, show)
    override fun setShowStars(show: Boolean) = put(SHOW_STARS, show)
    override fun setDiscardTriageDefaults(discard: Boolean) = put(DISCARD_TRIAGE_DEFAULTS, discard)
    override fun setCleanupEmptyPlaylistsWithTrack(cleanup: Boolean) = put(CLEANUP_EMPTY_PLAYLISTS_WITH_TRACK, cleanup)
    override fun setCleanupEmptyPlaylistsOnRemoval(cleanup: Boolean) = put(CLEANUP_EMPTY_PLAYLISTS_ON_REMOVAL, cleanup)
    override fun setApplyAudioTrimMusic(apply: Boolean) = put(APPLY_AUDIO_TRIM_MUSIC, apply)
    override fun setDeletePropagationEnabled(enabled: Boolean) = put(DELETE_PROPAGATION_ENABLED, enabled)
    override fun setAudioCacheEnabled(enabled: Boolean) = put(AUDIO_CACHE_ENABLED, enabled)
    override fun setAudioCacheLimit(bytes: Long) = put(AUDIO_CACHE_LIMIT, bytes)
    override fun shellFlagEnabled(): Boolean = bool(SHELL_FLAG_ENABLED, false)
    override fun setShellFlagEnabled(enabled: Boolean) = put(SHELL_FLAG_ENABLED, enabled)
    override fun setDebugFlavor(enabled: Boolean) = put(DEBUG_FLAVOR, enabled)

    override fun preferenceChanges(): Flow<String> = file.changes

    // Sources
    override fun savedUsername(): String? = file[USERNAME]
    override fun saveUsername(username: String) = put(USERNAME, username)
    override fun getUsername(): String? = savedUsername()
    override fun setUsername(username: String) = saveUsername(username)
    override fun youTubeUsername(): String? = file[YOUTUBE_USERNAME]
    override fun saveYouTubeUsername(username: String) = put(YOUTUBE_USERNAME, username)
    override fun discogsUsername(): String? = file[DISCOGS_USERNAME]
    override fun appleMusicAccountName(): String? = file[APPLE_MUSIC_ACCOUNT_NAME]
    override fun appleMusicStorefrontName(): String? = file[APPLE_MUSIC_STOREFRONT_NAME]
    override fun setAppleMusicStorefrontName(name: String) = put(APPLE_MUSIC_STOREFRONT_NAME, name)
    override val rekordboxLibraryPath: String get() = file[REKORDBOX_LIBRARY_PATH].orEmpty()
    override fun setRekordboxLibraryPath(path: String) = put(REKORDBOX_LIBRARY_PATH, path)

    /** Where Rekordbox backups go: a folder beside the library database unless one was chosen. */
    override fun rekordboxBackupPath(): String =
        file[REKORDBOX_BACKUP_PATH] ?: File(com.velnoro.p3.data.room.DatabaseLocation.dataFolder(), "rekordbox-backups").path

    // Bandcamp
    override val bandcamp: PreferencesRepository.BandcampLists = object : PreferencesRepository.BandcampLists {
        override fun idsFor(isLoggedIn: Boolean): Set<String> =
            if (isLoggedIn && isBandcampEnabled()) bandcampSyncLists().selectedIds else emptySet()
    }
    override fun isBandcampEnabled(): Boolean = bool(BANDCAMP_SYNC_ENABLED, false)
    override fun bandcampEnabledFlow(): Flow<Boolean> =
        file.observe(BANDCAMP_SYNC_ENABLED).map { it?.toBooleanStrictOrNull() ?: false }
    override fun setBandcampSyncEnabled(enabled: Boolean) = put(BANDCAMP_SYNC_ENABLED, enabled)
    override fun setBandcampAutoSyncEnabled(enabled: Boolean) = put(BANDCAMP_AUTO_SYNC_ENABLED, enabled)
    override fun bandcampSyncLists(): BandcampSyncLists = BandcampSyncLists(list(BANDCAMP_SYNC_LISTS).toSet())
    override fun bandcampSyncListsFlow(): Flow<BandcampSyncLists> =
        file.observe(BANDCAMP_SYNC_LISTS).map { BandcampSyncLists(split(it).toSet()) }
    override fun setBandcampSyncLists(lists: BandcampSyncLists) =
        put(BANDCAMP_SYNC_LISTS, lists.selectedIds.sorted().joinToString(LIST_SEPARATOR))
    override fun bandcampCookie(): String? = file[BANDCAMP_COOKIE]
    override fun fullAccessOption(): Boolean = bool(FULL_ACCESS_OPTION, false)
    override fun setFullAccessOption(enabled: Boolean) = put(FULL_ACCESS_OPTION, enabled)
    override fun bandcampPurchasesViaSubsonic(): Boolean = bool(BANDCAMP_PURCHASES_VIA_SUBSONIC, false)
    override fun autoDownloadDeviceId(): String? = file[AUTO_DOWNLOAD_DEVICE_ID]
    override fun setAutoDownloadDeviceId(deviceId: String?) { file[AUTO_DOWNLOAD_DEVICE_ID] = deviceId }
    override fun downloadFormatIds(): String? = file[DOWNLOAD_FORMAT_IDS]
    override fun setDownloadFormatIds(ids: String) = put(DOWNLOAD_FORMAT_IDS, ids)

    /** The first of the chosen download formats. */
    override fun preferredDownloadFormat(): String? = split(downloadFormatIds()).firstOrNull()

    override fun downloadSettingsVersion(): Flow<Int> =
        file.changes.filter { it in DOWNLOAD_KEYS }.scan(0) { version, _ -> version + 1 }.distinctUntilChanged()

    private fun bool(key: String, default: Boolean): Boolean = file[key]?.toBooleanStrictOrNull() ?: default
    private fun int(key: String, default: Int): Int = file[key]?.toIntOrNull() ?: default
    private fun list(key: String): List<String> = split(file[key])
    private fun split(value: String?): List<String> = value?.split(LIST_SEPARATOR)?.filter { it.isNotEmpty() }.orEmpty()
    private fun put(key: String, value: Any) { file[key] = value.toString() }

    private companion object {
        const val LIST_SEPARATOR = "\n"
        const val WINDOW_WIDTH = "window_width"
        const val WINDOW_HEIGHT = "window_height"
        const val WINDOW_MAXIMIZED = "window_maximized"
        const val INSPECTOR_EXPANDED = "inspector_expanded"
        const val ANALYTICS_ENABLED = "analytics_enabled"
        const val ONBOARDING_COMPLETED = "onboarding_completed"
        const val ANALYTICS_ID = "analytics_id"
        const val LAST_LOGIN_EMAIL = "last_login_email"
        const val ACCOUNT = "account"
        const val AUTO_BACKUP_MODE = "auto_backup_mode"
        const val AUTO_BACKUP_KEEP_COUNT = "auto_backup_keep_count"
        const val BACKUP_FOLDER = "backup_folder"
        const val COLLECTION_SYNC_ENABLED = "collection_sync_enabled"
        const val METADATA_SYNC_ENABLED = "metadata_sync_enabled"
        const val MERGE_DIALOG_ENABLED = "merge_dialog_enabled"
        const val SYNC_WAIT_NOTICE_HIDDEN = "sync_wait_notice_hidden"
        const val LAST_SCAN_TIME = "last_scan_time_ms"
        const val AUTO_MERGE = "auto_merge"
        const val SIDEBAR_KEYS = "sidebar_keys"
        const val KNOWN_PRESET_IDS = "known_preset_ids"
        const val BUNDLED_PRESETS_ENABLED = "bundled_presets_enabled"
        const val BUNDLED_PRESETS_SEEDED = "bundled_presets_seeded"
        const val SHOW_FOLDERS = "show_folders"
        const val SHOW_STARS = "show_stars"
        const val DISCARD_TRIAGE_DEFAULTS = "discard_triage_defaults"
        const val CLEANUP_EMPTY_PLAYLISTS_WITH_TRACK = "cleanup_empty_playlists_with_track"
        const val CLEANUP_EMPTY_PLAYLISTS_ON_REMOVAL = "cleanup_empty_playlists_on_removal"
        const val APPLY_AUDIO_TRIM_MUSIC = "apply_audio_trim_music"
        const val DELETE_PROPAGATION_ENABLED = "delete_propagation_enabled"
        const val AUDIO_CACHE_ENABLED = "audio_cache_enabled"
        const val AUDIO_CACHE_LIMIT = "audio_cache_limit_bytes"
        const val SHELL_FLAG_ENABLED = "shell_flag_enabled"
        const val DEBUG_FLAVOR = "debug_flavor"
        const val USERNAME = "username"
        const val YOUTUBE_USERNAME = "youtube_username"
        const val DISCOGS_USERNAME = "discogs_username"
        const val APPLE_MUSIC_ACCOUNT_NAME = "apple_music_account_name"
        const val APPLE_MUSIC_STOREFRONT_NAME = "apple_music_storefront_name"
        const val REKORDBOX_LIBRARY_PATH = "rekordbox_library_path"
        const val REKORDBOX_BACKUP_PATH = "rekordbox_backup_path"
        const val BANDCAMP_SYNC_ENABLED = "bandcamp_sync_enabled"
        const val BANDCAMP_AUTO_SYNC_ENABLED = "bandcamp_auto_sync_enabled"
        const val BANDCAMP_SYNC_LISTS = "bandcamp_sync_lists"
        const val BANDCAMP_COOKIE = "bandcamp_cookie"
        const val FULL_ACCESS_OPTION = "full_access_option"
        const val BANDCAMP_PURCHASES_VIA_SUBSONIC = "bandcamp_purchases_via_subsonic"
        const val AUTO_DOWNLOAD_DEVICE_ID = "auto_download_device_id"
        const val DOWNLOAD_FORMAT_IDS = "download_format_ids"
        val DOWNLOAD_KEYS = setOf(AUTO_DOWNLOAD_DEVICE_ID, DOWNLOAD_FORMAT_IDS, FULL_ACCESS_OPTION, BANDCAMP_PURCHASES_VIA_SUBSONIC, BANDCAMP_COOKIE)
    }
}
