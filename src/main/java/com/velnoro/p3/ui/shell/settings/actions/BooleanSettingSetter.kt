/*
 * Each call to setFlag passes the Boolean fixed at construction to the controller as the audio
 * cache enabled setting.
 */
package com.velnoro.p3.ui.shell.settings.actions

import com.velnoro.dedupe.ui.screens.settings.StorageSettingsController
import kotlinx.coroutines.CoroutineScope

class BooleanSettingSetter(
    private val controller: StorageSettingsController,
    private val enabled: Boolean,
) {
    suspend fun setFlag(scope: CoroutineScope) {
        controller.setAudioCacheEnabled(enabled)
    }
}
