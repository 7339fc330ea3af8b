/*
 * Undoes a filter deletion by handing the captured filter and callback to the controller's
 * restoreFilter, then dismissing the message stored under the name's key.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.domain.feedback.FeedbackMessages
import com.velnoro.p3.domain.filtering.SavedFilter
import com.velnoro.p3.domain.undo.UndoableAction

class DeleteFilterUndoAction internal constructor(
    private val name: String,
    private val controller: ShellSidebarController,
    private val filter: SavedFilter,
    private val onDone: () -> Unit,
) : UndoableAction {
    /**
     * This matches the key the delete messages use.
     */
    override val key = FeedbackMessages.keyFor(name)

    override val title = "Delete filter"

    override suspend fun execute(): Boolean {
        // The restore is started before the dismissal, and execute reports true either way.
        controller.restoreFilter(filter, onDone)
        controller.feedback.dismiss(FeedbackMessages.keyFor(name))
        return true
    }
}
