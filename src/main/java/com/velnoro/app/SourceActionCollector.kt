package com.velnoro.app

import com.velnoro.p3.wiring.ActionQueue
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [FlowCollector] that takes the current action, runs its callback if any,
 * and forwards its label to [action].
 */
class SourceActionCollector(
    private val action: suspend (String) -> Unit,
) : FlowCollector<ActionQueue.PendingAction> {
    /**
     * The emitted item itself is ignored; the action comes from ActionQueue.takeCurrent instead.
     */
    suspend fun handleAction(item: ActionQueue.PendingAction) {
        // Empty queue ends quietly, so an emission may produce no label.
        val current = ActionQueue.takeCurrent() ?: return
        // Callback runs before the label is forwarded; a null onAction is skipped.
        current.onAction?.invoke()
        action(current.label)
    }

    override suspend fun emit(value: ActionQueue.PendingAction) = handleAction(value)
}
