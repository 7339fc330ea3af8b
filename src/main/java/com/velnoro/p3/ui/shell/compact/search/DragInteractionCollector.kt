/*
 * Reacts to a flow of interactions: each drag start sets the shared boolean state to true, hides
 * the keyboard and clears focus, and every other interaction is ignored.
 */
package com.velnoro.p3.ui.shell.compact.search

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.flow.FlowCollector

private class DragInteractionCollector(
    private val state: MutableState<Boolean>,
    private val controller: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        if (value is DragInteraction.Start) {
            state.value = true
            // With a null controller the keyboard step is skipped, but focus is still cleared.
            controller?.hide()
            focusManager.clearFocus()
        }
    }
}
