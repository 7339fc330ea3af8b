package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.p3.domain.undo.UndoableAction

/**
 * Concrete [UndoableAction] for “Keep lists separate”.
 *
 * Applying it hands [lists] to the controller's merge service and then puts [suggestion]
 * back into the queue at [index].
 */
internal class ListSeparationAction(
    private val controller: CombineSuggestionsController,
    keyInput: String,
    private val lists: List<String>,
    private val suggestion: CombineSuggestionModel,
    private val index: Int,
) : UndoableAction {
    /**
     * The key is computed once at construction from keyInput, so later changes in the controller
     * do not alter it.
     */
    override val key: String = controller.keepSeparateKey(keyInput)
    private val description: String = "Keep lists separate"

    override suspend fun applyMerge(): Boolean {
        // The merge runs before the suggestion is reinserted; if merge throws, the queue is left
        // without it.
        controller.mergeService.merge(lists)
        controller.insertSuggestion(suggestion, index)
        return true
    }
}
