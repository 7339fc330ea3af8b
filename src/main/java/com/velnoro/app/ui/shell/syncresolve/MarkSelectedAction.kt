package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.runtime.MutableState
import com.velnoro.dedupe.ui.screens.settings.MergeSuggestionUiModel

/** Marks the entry: sets syncing and the anchor id; with [dismiss] also flags dismissed and records the id. */
internal fun MarkSelectedAction(
    entry: MergeSuggestionUiModel,
    dismiss: Boolean,
    syncing: MutableState<Boolean>,
    anchorId: MutableState<Long?>,
    dismissed: MutableState<Boolean>,
    deletedIds: MutableState<Set<Long>>
) = {
    setSyncing(syncing, true)
    setAnchorId(anchorId, entry.suggestionId)
    if (dismiss) {
        // The dismissed flag and deleted-id record are set only when dismiss is true; syncing and
        // the anchor id are set either way.
        setDismissed(dismissed, true)
        // Set union, so marking the same entry twice keeps one id.
        setDeletedIds(deletedIds, getDeletedIds(deletedIds) + entry.suggestionId)
    }
    Unit
}
