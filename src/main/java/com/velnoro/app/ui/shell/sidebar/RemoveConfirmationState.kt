/*
 * Holds at most one pending file-location removal as Compose state. request replaces any earlier
 * pending item, clear empties it, and readers recompose when it changes.
 */
package com.velnoro.app.ui.shell.sidebar

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

@Stable
class RemoveConfirmationState {
    var pending: PendingFileLocationRemove? by mutableStateOf(null)
        private set

    fun request(itemId: String, name: String, mediumLabel: String) {
        pending = PendingFileLocationRemove(itemId, name, mediumLabel)
    }

    fun clear() {
        pending = null
    }
}
