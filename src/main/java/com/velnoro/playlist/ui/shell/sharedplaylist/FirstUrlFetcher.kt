package com.velnoro.playlist.ui.shell.sharedplaylist

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

/**
 * Suspends until the repository's URL flow emits a non-null value.
 */
internal class FirstUrlFetcher(
    private val viewModel: SharedPlaylistDialogViewModel,
) {
    /** Returns the first non-null URL emitted by the repository's URL flow. */
    suspend fun fetchFirstUrl(scope: CoroutineScope): String? =
        viewModel.repository.observeFirstUrl().first { it != null }
}
