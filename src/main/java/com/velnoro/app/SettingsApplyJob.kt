/*
 * Listens for settings navigation requests from the app locator and applies each one to both the
 * settings view model and the workspace view model.
 */
package com.velnoro.app

import com.velnoro.app.ui.shell.settings.SettingsDestination
import com.velnoro.app.ui.shell.settings.SettingsViewModel
import com.velnoro.p3.ui.shell.workspace.WorkspaceViewModel
import kotlinx.coroutines.CoroutineScope

private class SettingsApplyJob(
    private val settings: SettingsViewModel,
    private val workspace: WorkspaceViewModel,
) {
    /**
     * Returns only when the request flow completes, so the caller should run it in its own
     * coroutine.
     */
    suspend fun launch(scope: CoroutineScope) {
        AppContainer.AppLocator.navigation.settingsRequests().collect { request: SettingsDestination ->
            settings.selectWithDetail(request)
            // For each request the destination is selected in settings first, and only then is the
            // workspace asked to open settings at it.
            workspace.openSettings(request)
        }
    }
}
