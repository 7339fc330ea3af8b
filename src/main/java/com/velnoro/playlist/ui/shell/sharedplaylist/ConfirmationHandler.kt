/*
 * Carries out the action the user confirmed in the shared playlist dialog through the view model's
 * repository, then writes the result back into the view model's dialog state. Each repository call
 * returns a result whose success path replaces or clears the dialog state and whose failure path
 * patches the current content with an error.
 */
package com.velnoro.playlist.ui.shell.sharedplaylist

internal class ConfirmationHandler(
    private val confirmation: SharedPlaylistDialogState.Confirmation,
    private val viewModel: SharedPlaylistDialogViewModel,
    private val content: SharedPlaylistDialogState.Content,
) {
    suspend operator fun invoke() {
        val repo = viewModel.repository
        // StopCollaborating and Leave are matched by name; every other confirmation falls to the
        // else branch, which deletes the playlist.
        when (confirmation) {
            SharedPlaylistDialogState.Confirmation.StopCollaborating -> {
                repo.setCollaborative(
                    content.playlistId,
                    false,
                ).onSuccess { local ->
                    viewModel.mutableDialogState.value = viewModel.dialogStateFor(local)
                }.onFailure { error ->
                    viewModel.updateSharedState { withStopError(it, error) }
                }
            }

            SharedPlaylistDialogState.Confirmation.Leave -> {
                repo.leavePlaylist(content.playlistId).onSuccess {
                    // A null dialog state leaves no dialog content once the playlist has been
                    // left.
                    viewModel.mutableDialogState.value = null
                }.onFailure { error ->
                    viewModel.updateSharedState { withLeaveError(it, error) }
                }
            }

            else -> {
                repo.deletePlaylist(content.playlistId).onSuccess {
                    viewModel.mutableDialogState.value = null
                }.onFailure { error ->
                    viewModel.updateSharedState { withLeaveError(it, error) }
                }
            }
        }
    }

    /**
     * Keeps every other field of the current content, ends loading, drops any pending join input
     * and takes the message text from the view model.
     */
    private fun withStopError(
        state: SharedPlaylistDialogState.Content,
        e: Throwable,
    ) = state.copy(
        isLoading = false,
        joinInput = null,
        errorMessage = viewModel.errorMessage(e),
    )

    private fun withLeaveError(
        state: SharedPlaylistDialogState.Content,
        e: Throwable,
    ) = state.copy(
        isLoading = false,
        joinInput = null,
        errorMessage = viewModel.errorMessage(e),
    )
}
