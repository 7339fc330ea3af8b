package com.velnoro.p3.domain.undo

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

typealias UndoRepository = UndoController
typealias SnackbarHost = UndoController

/**
 * The changes that can still be undone, newest last. An action offered under a key that is already
 * held replaces the older one. Undoing takes the action out before it runs, so it runs once. An
 * action knows only how to undo itself, so nothing can be redone.
 */
class UndoController {
    private val actions = mutableListOf<UndoableAction>()
    private val undoable = MutableStateFlow(false)
    val canUndo: StateFlow<Boolean> = undoable.asStateFlow()
    val canRedo: StateFlow<Boolean> = MutableStateFlow(false).asStateFlow()

    fun offer(action: UndoableAction) = synchronized(actions) {
        actions.removeAll { it.key == action.key }
        actions += action
        undoable.value = true
    }

    fun post(action: UndoableAction) = offer(action)

    /** Undoes the newest action; false when there is none or it could not be undone. */
    suspend fun undo(): Boolean = take(null)?.undo() ?: false

    /** Undoes the action held under [key]; false when none is held or it could not be undone. */
    suspend fun undo(key: String): Boolean = take(key)?.undo() ?: false

    suspend fun cancel(key: String): Boolean = undo(key)

    suspend fun redo() = Unit

    private fun take(key: String?): UndoableAction? = synchronized(actions) {
        val action = if (key == null) actions.lastOrNull() else actions.lastOrNull { it.key == key }
        action?.also { actions.remove(it); undoable.value = actions.isNotEmpty() }
    }
}
