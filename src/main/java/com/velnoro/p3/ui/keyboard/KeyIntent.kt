/*
 * Lists the actions a key press can resolve to; MoveCursor and MoveCursorByPage carry a signed
 * step, MoveCursorToEdge a ListEdge, and extend is true for the Shift variants in the bindings.
 */
package com.velnoro.p3.ui.keyboard

sealed interface KeyIntent {
    data object FocusSearch : KeyIntent
    data object Undo : KeyIntent
    data object Redo : KeyIntent
    data object TogglePlayback : KeyIntent
    data object Cancel : KeyIntent
    data object RemoveSelection : KeyIntent
    data class MoveCursor(val delta: Int, val extend: Boolean) : KeyIntent
    data class MoveCursorByPage(val direction: Int, val extend: Boolean) : KeyIntent
    data class MoveCursorToEdge(val edge: ListEdge, val extend: Boolean) : KeyIntent
    data object ActivateSelection : KeyIntent
    data object SelectAll : KeyIntent
}
