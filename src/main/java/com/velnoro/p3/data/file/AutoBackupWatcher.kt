package com.velnoro.p3.data.file

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.logging.AppLogger
import com.velnoro.p3.platform.backup.BackupService
import com.velnoro.p3.platform.sync.SyncState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.koin.core.context.GlobalContext
import java.util.concurrent.atomic.AtomicBoolean

private val installed = AtomicBoolean(false)

/**
 * Backs the library up after syncs when the auto-backup mode is AFTER_SYNC: each time the running
 * syncs have all ended, a backup is written (the settings say how many are kept). Main installs it
 * once at start, before the services exist, so it waits for them; without a sync engine or a
 * backup service it does nothing.
 */
fun maybeInstallSabAutobackupWatcher() {
    if (!installed.compareAndSet(false, true)) return
    CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
        var koin = GlobalContext.getOrNull()
        while (koin == null) {
            delay(500)
            koin = GlobalContext.getOrNull()
        }
        val sync = koin.getOrNull<BackgroundSyncService>() ?: return@launch
        val preferences = koin.getOrNull<PreferencesRepository>() ?: return@launch
        val backups = koin.getOrNull<BackupService>() ?: return@launch
        sync.syncStates
            .map { states -> states.values.any { it is SyncState.Completed } }
            .distinctUntilChanged()
            .drop(1)
            .filter { running -> !running }
            .collect {
                if (preferences.autoBackupMode() == PreferencesRepository.AutoBackupMode.AFTER_SYNC) {
                    runCatching { backups.createBackup(false) }
                        .onFailure { AppLogger.instance.warn("AutoBackup", it) { "Backup after sync failed: ${it.message}" } }
                }
            }
    }
}
