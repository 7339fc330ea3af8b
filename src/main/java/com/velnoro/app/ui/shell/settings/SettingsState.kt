package com.velnoro.app.ui.shell.settings

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The settings as the phone shell reads them: the pages' [viewModel], whether the sync prompt has been shown,
 * and a count of requests to open Sync (each new value opens the Sync tab).
 */
class SettingsState(val viewModel: SettingsViewModel = SettingsViewModel()) {
    private val mutablePromptShown = MutableStateFlow(false)
    val syncPromptShown: StateFlow<Boolean> = mutablePromptShown.asStateFlow()
    private val mutableSyncRequests = MutableStateFlow(0L)
    val syncRequests: StateFlow<Long> = mutableSyncRequests.asStateFlow()

    fun markSyncPromptShown() { mutablePromptShown.value = true }

    fun requestSync() { mutableSyncRequests.value++ }
}
