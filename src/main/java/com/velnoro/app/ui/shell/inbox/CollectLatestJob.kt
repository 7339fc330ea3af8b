package com.velnoro.app.ui.shell.inbox

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * While [autoSync] is on, syncs the inbox every fifteen minutes and records the
 * time after each sync.
 */
internal fun InboxViewModel.startSync(autoSync: StateFlow<Boolean>) {
    // Cancel any earlier loop so only one sync loop ever runs per view model.
    autoSyncJob?.cancel()
    // collectLatest cancels the running loop, including its delay, whenever autoSync emits a new
    // value.
    autoSyncJob = viewModelScope.launch {
        autoSync.collectLatest { on ->
            if (!on) return@collectLatest
            inboxRepository.sync()
            while (true) {
                _lastSyncAtMillis.value = clock.now().toEpochMilliseconds()
                // 900,000 ms is fifteen minutes.
                delay(900_000L)
                if (!on) return@collectLatest
                inboxRepository.sync()
            }
        }
    }
}
