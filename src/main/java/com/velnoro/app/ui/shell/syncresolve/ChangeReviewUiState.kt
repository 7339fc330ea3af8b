/*
 * Holds change review screen state and derives sync button availability, its label and whether
 * review is needed.
 */
package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.sync.merge.MergeRules
import com.velnoro.p3.ui.screens.mergedialog.MergeDialogUiState

data class ChangeReviewUiState(
    val request: ChangeReviewRequest? = null,
    val tabs: List<ChangeReviewSourceTab> = emptyList(),
    val selectedSource: Source? = null,
    val review: MergeDialogUiState = MergeDialogUiState(),
    val undoConfirmation: SyncReviewUndoConfirmation? = null,
    val isSaving: Boolean = false,
    val isUpdating: Boolean = false,
    val message: String? = null,
    val allDone: Boolean = false,
    val selectedSyncsHere: Boolean = true,
) {
    val hasRequest: Boolean
        get() = request != null

    val isComplete: Boolean
        get() = request?.sources == null && hasRequest

    val syncingSources: List<Source>
        get() = tabs.filter { it.syncsHere }.map { it.source }

    val isSyncAvailable: Boolean
        get() = !isSaving && !isUpdating && (syncingSources.isNotEmpty() || (!isComplete && selectedSyncsHere))

    val syncButtonLabel: String
        get() {
            val names = syncingSources
            return when {
                // With two syncing tabs a complete request reads "Sync 2 sources"; incomplete
                // always reads "Sync".
                !isComplete || names.isEmpty() -> "Sync"
                names.size == 1 -> "Sync ${names.single().displayName}"
                else -> "Sync ${names.size} sources"
            }
        }

    val isReviewNeeded: Boolean
        get() = allDone ||
            (tabs.size <= 1 && !review.isLoading && review.playlists.none(MergeRules::isMergeable)) ||
            (
                hasRequest &&
                    syncingSources.isEmpty() &&
                    !selectedSyncsHere &&
                    !review.isLoading
            )
}
