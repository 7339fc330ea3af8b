package com.velnoro.app

import com.velnoro.p3.api.inbox.InboxEntry
import com.velnoro.app.ui.shell.library.LibraryStateHolder
import kotlinx.coroutines.CoroutineScope

/** Stores the ids fetched for an inbox entry as the next scope selection, then selects all sources. */
class MarkInboxReadAction(
    private val entry: InboxEntry,
    private val libraryState: LibraryStateHolder,
    private val onSelected: suspend (String) -> Unit,
) {
    /**
     * The scope argument is unused; the steps run in order within the caller's coroutine.
     */
    suspend fun runSuspend(scope: CoroutineScope) {
        val ids = AppContainer.instance.inboxViewModel().fetchFollowIds(entry.id)
        // The revision is one past the current state's, e.g. 4 becomes 5, so the store entry is
        // newer than the library's last selection; duplicate ids collapse in the set.
        AppContainer.instance.services().selectionStore().update(
            libraryState.readOnlyState.value.scopeSelectionRevision + 1L,
            ids.toSet(),
        )
        // Runs only after the store update, so the selection is in place before all sources are
        // chosen.
        onSelected("source:all")
    }
}
