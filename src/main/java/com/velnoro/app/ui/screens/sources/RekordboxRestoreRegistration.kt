package com.velnoro.app.ui.screens.sources

import androidx.compose.runtime.MutableState
import com.velnoro.app.ui.shell.settings.SettingsSourceDisconnectCallbacks
import kotlinx.coroutines.CoroutineScope

// Offers a dismiss handler for the restore dialog only while it is open and
// the create flag is not set.
private class RekordboxRestoreRegistration(
    private val callbacks: SettingsSourceDisconnectCallbacks,
    private val restoreFlag: MutableState<Boolean>,
    private val createFlag: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // This re-registers under the same key each run, replacing any earlier handler.
        callbacks.setNestedDialogDismiss(
            "rekordbox-restore",
            if (isRestoreOpen(restoreFlag) && !isCreateOpen(createFlag)) {
                { clearFlag(restoreFlag) }
            } else {
                null
            },
        )
    }

    private fun clearFlag(state: MutableState<Boolean>) {
        setRestoreFlag(state, false)
    }
}
