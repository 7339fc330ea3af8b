/*
 * Marks a shareable tag as pending deletion. It resets the library query to all sources when the
 * affected source is the selected scope.
 */
package com.velnoro.app

import arrow.core.Either
import com.velnoro.p3.domain.core.Tag
import com.velnoro.app.ui.shell.library.LibraryStateHolder
import com.velnoro.playlist.ui.shell.sharedplaylist.SharedPlaylistDialogViewModel
import kotlinx.coroutines.CoroutineScope

class RemoveTagAction(
    private val viewModel: SharedPlaylistDialogViewModel,
    private val tag: Tag,
    private val libraryState: LibraryStateHolder,
    private val sourceId: String,
    private val resetOnSuccess: Boolean,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // Non-shareable tags never reach the repository. Here the query resets whenever the
        // selected scope matches sourceId, whatever resetOnSuccess says.
        if (viewModel.checkShareable(tag)) {
            val result = AppContainer.instance.services().tagRepository().markTagAsPendingDeletion(tag)
            when (result) {
                is Either.Right -> {
                    // On success the reset also needs resetOnSuccess, and a Left result leaves the
                    // query unchanged.
                    if (resetOnSuccess && libraryState.readOnlyState.value.selectedScopeItemId == sourceId) {
                        libraryState.setQuery("source:all")
                    }
                }
                is Either.Left -> {}
            }
        } else {
            if (libraryState.readOnlyState.value.selectedScopeItemId == sourceId) {
                libraryState.setQuery("source:all")
            }
        }
    }
}
