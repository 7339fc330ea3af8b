/*
 * Passes each non-null invite id from the flow to the view model's resolveInvite; null emissions
 * do nothing.
 */
package com.velnoro.playlist.ui.shell.sharedplaylist

import kotlinx.coroutines.flow.FlowCollector

internal class InviteIdCollector(
    private val viewModel: SharedPlaylistDialogViewModel,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        value?.let { viewModel.resolveInvite(it) }
    }
}
