package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Removes each emitted id from the selected ids and from the recorded outcomes.
 */
internal class RemoveSelectedIdCollector<T>(
    private val selectedIds: MutableState<Set<Long>>,
    private val outcomes: MutableState<Map<Long, SyncResolveOutcome>>,
) : FlowCollector<Long> {
    /**
     * Removing an id that is absent leaves both collections unchanged, so repeated emissions are
     * harmless.
     */
    private suspend fun removeId(id: Long) {
        // Assigning a new set rather than mutating in place is what notifies Compose readers.
        selectedIds.value -= id
        outcomes.value -= id
    }

    override suspend fun emit(value: Long) {
        removeId(value)
    }
}
