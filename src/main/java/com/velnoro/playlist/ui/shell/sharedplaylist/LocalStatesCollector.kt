/*
 * Folds repository emissions, keyed by playlist id, into the dialog's content for the playlist it
 * shows.
 */
package com.velnoro.playlist.ui.shell.sharedplaylist

import com.velnoro.p3.domain.sharedplaylist.SharedPlaylistLocalState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class LocalStatesCollector(
    private val viewModel: SharedPlaylistDialogViewModel,
) : FlowCollector<Map<String, SharedPlaylistLocalState>> {
    override suspend fun emit(value: Map<String, SharedPlaylistLocalState>) {
        viewModel.mutableDialogState.update { current ->
            val content =
                current as? SharedPlaylistDialogState.Content
                    ?: return@update current
            // While a save or load is in progress the current content is kept unchanged; the
            // emission is not replayed later.
            if (content.isSaving || content.isLoading) return@update current
            val local =
                value[content.playlistId]
                    ?: return@update current
            // User-facing and error fields are copied from the current content, so only
            // repository-derived fields change; an open join input or an error message survives
            // the refresh.
            viewModel.dialogStateFor(local).copy(
                isCollaborative = content.isCollaborative,
                joinInput = content.joinInput,
                errorMessage = content.errorMessage,
                joinLinkError = content.joinLinkError,
                showSharingEnabled = content.showSharingEnabled,
            )
        }
    }
}
