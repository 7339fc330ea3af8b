/*
 * Runs the given function with the stored id and flag, then enters editing mode only when editing
 * is true.
 */
package com.velnoro.playlist.ui.shell.sharedplaylist

internal class SelectionNotifier(
    private val function: suspend (String, Boolean) -> Unit,
    private val id: String,
    private val flag: Boolean,
    private val editing: Boolean,
    private val viewModel: SharedPlaylistDialogViewModel,
) {
    suspend operator fun invoke() {
        this.function(id, flag)
        if (editing) {
            viewModel.startEditing()
        }
    }
}
