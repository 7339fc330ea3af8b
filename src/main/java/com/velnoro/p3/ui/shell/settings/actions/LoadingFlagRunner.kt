/*
 * Clears the audio cache through the controller, then sets the loading flag back to false.
 */
package com.velnoro.p3.ui.shell.settings.actions

import androidx.compose.runtime.MutableState
import com.velnoro.dedupe.ui.screens.settings.StorageSettingsController
import kotlinx.coroutines.CoroutineScope

class LoadingFlagRunner(
    private val controller: StorageSettingsController,
    private val loadingFlag: MutableState<Boolean>,
) {
    suspend fun runWithLoadingFlag(scope: CoroutineScope) {
        try {
            controller.clearAudioCache()
        } finally {
            SettingsDatabasePage.updateDeleting(loadingFlag, false)
        }
    }
}
