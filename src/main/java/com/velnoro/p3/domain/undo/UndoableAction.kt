package com.velnoro.p3.domain.undo

/**
 * A change that can still be taken back. Implementations name it by [key] or [label] and take it
 * back in one of undo, execute, applyMerge, confirm or performUndo: each name runs the one that
 * is overridden. The result tells whether the change was taken back.
 */
interface UndoableAction {
    val key: String get() = label
    val label: String get() = key
    val title: String get() = label

    suspend fun undo(): Boolean = execute()
    suspend fun execute(): Boolean = applyMerge()
    suspend fun applyMerge(): Boolean = confirm()
    suspend fun confirm(): Boolean = performUndo()
    suspend fun performUndo(): Boolean = undo()
}
