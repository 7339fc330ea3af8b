package com.velnoro.app.ui.shell.sidebar

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Holds the id of the row that currently owns selection. A row claims it
 * when no other row holds it and releases it when done.
 */
class SidebarSelectionState {
    var selectedId: String? by mutableStateOf(null)
    private set

    fun claim(id: String): Boolean {
        // Only a free slot or the current holder may claim; re-claiming the same id succeeds.
        if (selectedId != null && selectedId != id) return false
        selectedId = id
        return true
    }

    fun release(id: String) {
        // Release by a non-holder is ignored so it cannot drop another row's claim.
        if (selectedId == id) selectedId = null
    }
}
