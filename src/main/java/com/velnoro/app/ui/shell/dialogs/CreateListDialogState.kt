/*
 * Immutable form state for the create-list dialog, with a derived submit gate.
 */
package com.velnoro.app.ui.shell.dialogs

import com.velnoro.p3.ui.tags.ListPresentationKind

data class CreateListDialogState(
    val kind: ListPresentationKind = ListPresentationKind.Playlist,
    val name: String = "",
    val sourceOptions: List<CreateListSourceOption> = emptyList(),
    val selectedSourceIds: Set<Long> = emptySet(),
    val isSubmitting: Boolean = false,
) {
    /**
     * Requires a non-blank name, at least one selected source id, and no submission in progress.
     */
    val canSubmit: Boolean
        get() = name.isNotBlank() && selectedSourceIds.isNotEmpty() && !isSubmitting
}
