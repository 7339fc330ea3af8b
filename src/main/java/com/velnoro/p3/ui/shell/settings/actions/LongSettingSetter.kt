/*
 * Each call to setLongSetting passes the Long limit fixed at construction to the controller as the
 * audio cache limit.
 */
package com.velnoro.p3.ui.shell.settings.actions

import com.velnoro.dedupe.ui.screens.settings.StorageSettingsController
import kotlinx.coroutines.CoroutineScope

class LongSettingSetter(
    private val controller: StorageSettingsController,
    private val limit: Long,
) {
    suspend fun setLongSetting(scope: CoroutineScope) {
        controller.setAudioCacheLimit(limit)
    }
}
