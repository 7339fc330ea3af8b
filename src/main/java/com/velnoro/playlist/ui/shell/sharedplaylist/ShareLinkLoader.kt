package com.velnoro.playlist.ui.shell.sharedplaylist

import com.velnoro.p3.domain.core.Tag
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

/**
 * Drives a single link load for [SharedPlaylistDialogViewModel]:
 * fetches the link for [tag] when the dialog is tag-based, otherwise for the
 * dialog's playlist name, emits the resulting URL through [onUrl], and either
 * clears the tag-based dialog or merges the loaded state into the open content.
 * Load failures and a missing URL are reported as an error on the dialog content.
 */
internal class ShareLinkLoader(
    private val tag: Tag?,
    private val viewModel: SharedPlaylistDialogViewModel,
    private val dialogState: SharedPlaylistDialogState.Content,
    private val collaborative: Boolean,
    private val onUrl: suspend (String, Boolean) -> Unit,
    private val loading: Boolean,
) {
    /**
     * A tag-based dialog with no tag returns without fetching, emitting or reporting anything; a
     * name-based fetch always requests the collaborative form.
     */
    suspend fun runLoader(scope: CoroutineScope) {
        val result = if (dialogState.isTagBased) {
            val currentTag = tag ?: return
            viewModel.repository.fetchLink(currentTag, collaborative)
        } else {
            viewModel.repository.fetchLink(dialogState.name, true)
        }
        if (result.isSuccess) {
            val local = result.getOrThrow()
            // A successful fetch without the requested URL kind becomes a missing-link error, and
            // onUrl is not called.
            val url = if (collaborative) local.collaborationUrl else local.inviteUrl
            if (url == null) {
                viewModel.runUpdate { it.withMissingLinkError(viewModel) }
                return
            }
            onUrl(url, collaborative)
            if (dialogState.isTagBased) {
                viewModel.setCurrentTag(null)
                viewModel.mutableDialogState.value = null
            } else {
                viewModel.mutableDialogState.update { current ->
                    if (current is SharedPlaylistDialogState.Content) {
                        // Only an open Content state is replaced; the freshly loaded state keeps
                        // the current roles and this loader's loading flag, while any other state
                        // is left as is.
                        local.toDialogStateOf(viewModel).copy(loading = loading, roles = current.roles)
                    } else {
                        current
                    }
                }
            }
        }
        // Reached on success too, where exceptionOrNull is null, so errors are reported only for
        // failed fetches.
        result.exceptionOrNull()?.let { error -> viewModel.runUpdate { it.withLoadError(viewModel, error) } }
    }
}
