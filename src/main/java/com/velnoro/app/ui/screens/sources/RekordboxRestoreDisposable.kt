/*
 * Removes the dismiss handler under the rekordbox-restore key when the Compose effect is disposed.
 */
package com.velnoro.app.ui.screens.sources

import androidx.compose.runtime.DisposableEffectResult
import com.velnoro.app.ui.shell.settings.SettingsSourceDisconnectCallbacks

class RekordboxRestoreDisposable(
    private val callbacks: SettingsSourceDisconnectCallbacks,
) : DisposableEffectResult {
    override fun dispose() {
        // Null clears any handler registered under this key.
        callbacks.setNestedDialogDismiss("rekordbox-restore", null)
    }
}
