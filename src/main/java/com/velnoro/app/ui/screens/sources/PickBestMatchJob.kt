/*
 * When enabled is false, lists backups from the service and stores the highest-ranked one into
 * selected through RekordboxSourceTab.setSelectedItem.
 */
package com.velnoro.app.ui.screens.sources

import androidx.compose.runtime.MutableState
import com.velnoro.p3.platform.rekordbox.RekordboxBackup
import com.velnoro.p3.platform.rekordbox.RekordboxBackupService
import kotlinx.coroutines.CoroutineScope

private class PickBestMatchJob(
    private val enabled: Boolean,
    private val service: RekordboxBackupService,
    private val selected: MutableState<RekordboxBackup?>,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        if (!enabled) {
            // Selects the highest-ranked item; a failed listing clears the selection.
            val items = runCatching { service.listItems() }.getOrNull()
            // An empty listing also passes null, and among equal ranks maxByOrNull keeps the first
            // one listed.
            RekordboxSourceTab.setSelectedItem(selected, items?.maxByOrNull { it.rank() })
        }
    }
}
