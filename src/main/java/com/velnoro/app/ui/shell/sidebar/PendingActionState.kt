/*
 * Keeps at most one list delete awaiting confirmation in Compose state. requestListDelete replaces
 * any earlier request, clear drops it, and readers of pending recompose when it changes.
 */
package com.velnoro.app.ui.shell.sidebar

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateOf

/**
 * Holds the list delete that is waiting for confirmation, as observable Compose state.
 */
@Stable
class PendingActionState {
    /**
     * Starts as null, so nothing is pending until requestListDelete is called.
     */
    private val pendingState: MutableState<PendingListDelete?> = mutableStateOf<PendingListDelete?>(null)
    val pending: PendingListDelete? get() = pendingState.value
    private fun setPending(value: PendingListDelete?) { pendingState.value = value }

    fun requestListDelete(itemId: String, name: String, listType: String) {
        setPending(value = PendingListDelete(itemId = itemId, name = name, listType = listType))
    }

    fun clear() { setPending(value = null) }
}
