/*
 * Backs the storage settings screen by turning the audio cache's size and limit flows into display
 * text and passing cache, backup, restore and erase actions to the matching repositories. The
 * setters write the preference first, then track an analytics event, then apply the value to the
 * live cache. Restore and erase actions return their outcome unchanged and record an event only
 * when it reports success. The only state held here is the injected collaborators.
 */
package com.velnoro.dedupe.ui.screens.settings

import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.playback.cache.AudioCache
import com.velnoro.p3.domain.playback.cache.CacheLimitOptions
import com.velnoro.p3.platform.files.DataEraser
import com.velnoro.p3.platform.restore.RestoreRepository
import com.velnoro.p3.platform.restore.RestoreResult
import com.velnoro.p3.ui.screens.settings.restore.restore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map

class StorageSettingsController(
    private val preferences: PreferencesRepository,
    private val restoreRepository: RestoreRepository,
    private val analytics: AnalyticsTracker,
    private val audioCache: AudioCache,
    private val dataEraser: DataEraser,
) {
    /**
     * Each size the cache emits is re-emitted as formatted text, so collectors see updates without
     * polling.
     */
    val cacheSizeText: Flow<String> = audioCache.cacheSize.map { formatBytes(it) }
    /**
     * True while the cache holds any saved audio (its size is above zero).
     */
    val hasSavedAudio: Flow<Boolean> = audioCache.cacheSize.map { it > 0L }
    val cacheLimitText: Flow<String> = audioCache.limitState.map { formatBytes(it) }

    fun isAudioCacheEnabled(): Boolean = audioCache.isEnabled
    /**
     * The getter reads the cache's flow on every access rather than keeping a copy here.
     */
    val cacheEnabledState: StateFlow<Boolean> get() = audioCache.enabledState
    val cacheLimitState: StateFlow<Long> get() = audioCache.limitState

    // Preset limits plus the current one, without duplicates, in ascending order.
    fun getCacheLimitOptions(current: Long): List<Long> {
        // If the presets were 100 and 500 and current were 300, the result would be 100, 300, 500.
        return (CacheLimitOptions.presets() + current).distinct().sorted()
    }

    fun formatBytes(bytes: Long): String = com.velnoro.p3.ui.support.formatBytes(bytes)

    /**
     * The preference is written before the cache is changed, so if setEnabled throws, the stored
     * value is already updated.
     */
    suspend fun setAudioCacheEnabled(enabled: Boolean) {
        preferences.setAudioCacheEnabled(enabled)
        analytics.track("settings.bandcamp_audio_cache_toggled", mapOf("enabled" to enabled))
        audioCache.setEnabled(enabled)
    }

    suspend fun setAudioCacheLimit(bytes: Long) {
        preferences.setAudioCacheLimit(bytes)
        analytics.track("settings.bandcamp_audio_cache_limit_changed", mapOf("max_bytes" to bytes))
        audioCache.setLimit(bytes)
    }

    /**
     * Unlike clearAudioCache, this records no analytics event.
     */
    suspend fun purgeAudioCache() {
        audioCache.purge()
    }

    suspend fun clearAudioCache() {
        // The event is tracked only if clear returns without throwing.
        audioCache.clear()
        analytics.track("settings.bandcamp_audio_cache_cleared")
    }

    fun setBackupMode(mode: PreferencesRepository.AutoBackupMode) {
        preferences.setAutoBackupMode(mode)
        analytics.track("settings.backup_mode_changed", mapOf("mode" to backupModeName(mode)))
    }

    suspend fun restoreBackup(path: String): RestoreResult {
        val result = restoreRepository.restoreFromBackup(path)
        // Any result other than RestoreSuccess is returned without an event.
        if (result is RestoreResult.RestoreSuccess) {
            analytics.track("settings.db_restored", mapOf("source" to "backup_list"))
        }
        return result
    }

    suspend fun restoreFromFile(): RestoreResult? {
        // The helper's result can be null; null skips the event and is returned as is.
        val result = restore(restoreRepository)
        if (result is RestoreResult.RestoreSuccess) {
            analytics.track("settings.db_restored", mapOf("source" to "file_picker"))
        }
        return result
    }

    fun deleteAllData(includeBackups: Boolean): Result<Unit> {
        // Any exception from erase becomes a failed Result instead of propagating to the caller.
        val result = runCatching {
            dataEraser.erase(includeBackups)
        }
        if (result.isSuccess) {
            analytics.track("settings.all_data_deleted", mapOf("include_backups" to includeBackups))
        }
        return result
    }

    fun logDbLocationChanged() {
        analytics.track("settings.db_location_changed")
    }

    private fun backupModeName(mode: PreferencesRepository.AutoBackupMode): String {
        // This when has no else branch, so a new AutoBackupMode constant needs its own analytics
        // name here.
        return when (mode) {
            PreferencesRepository.AutoBackupMode.NEVER -> "never"
            PreferencesRepository.AutoBackupMode.ON_APP_CLOSE -> "on_app_close"
            PreferencesRepository.AutoBackupMode.AFTER_SYNC -> "after_sync"
        }
    }
}
