/*
 * Suspend block that deletes all storage data through the controller and then sets both supplied
 * states; the scope is unused.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.runtime.MutableState
import com.velnoro.dedupe.ui.screens.settings.StorageSettingsController
import kotlinx.coroutines.CoroutineScope

internal class SettingsApplyCoroutine(
    private val controller: StorageSettingsController,
    private val enabled: Boolean,
    private val activeState: MutableState<Boolean>,
    private val shownState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.deleteAllData(enabled = enabled)
        // This runs only after deleteAllData returns, so if that call throws, neither state is
        // updated.
        setActive(activeState, true)
        setShown(shownState, true)
        return Unit
    }
}
