package com.velnoro.app.ui.shell.settings

import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.sync.review.IgnoredSyncChange
import com.velnoro.p3.domain.sync.review.ReviewRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * State for the ignored-changes dialog: which source is shown and whether any ignored change has
 * been brought back. Also lists a source's ignored changes as display rows.
 */
class IgnoredChangesViewModel(private val reviewRepository: ReviewRepository) {

    /**
     * Only this class writes the state; the UI reads the read-only view.
     */
    private val mutableState = MutableStateFlow(IgnoredDifferencesDialogState())
    val state: StateFlow<IgnoredDifferencesDialogState> = mutableState.asStateFlow()

    /** The ignored changes for [type], sorted by list name, then track title. */
    fun observeChanges(type: SourceType, sourceName: String): Flow<List<IgnoredDifference>> =
        reviewRepository.changesFor(type).map { changes ->
            changes
                .sortedWith(compareBy(IgnoredSyncChange::listName.key(), IgnoredSyncChange::trackTitle.key()))
                .map { it.toRow(sourceName) }
        }

    fun selectSource(type: SourceType) {
        // Replaces the whole state, so switching source also resets removedAny to false.
        mutableState.value = IgnoredDifferencesDialogState(sourceType = type)
    }

    fun clearSelection() {
        // Also resets removedAny, because a fresh state is built rather than copied.
        mutableState.value = IgnoredDifferencesDialogState(sourceType = null)
    }

    /** Bring back one ignored change (removedAny flips true). */
    fun undoChange(id: String) {
        // The undo runs before the flag is set, so if it throws, removedAny stays unchanged.
        reviewRepository.undo(listOf(id))
        mutableState.update { it.copy(removedAny = true) }
    }
}

// Case-insensitive sort key; a missing value stays null so it sorts first.
private fun ((IgnoredSyncChange) -> String?).key(): (IgnoredSyncChange) -> String? =
    { change -> invoke(change)?.lowercase() }
