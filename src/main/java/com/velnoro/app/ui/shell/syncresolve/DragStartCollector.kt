/*
 * Turns the start of a user drag into a true syncing flag; any other interaction leaves the flag
 * unchanged.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Collects drag interactions: on [DragInteraction.Start], marks syncing. */
internal fun dragStartCollector(syncing: MutableState<Boolean>) = FlowCollector<Interaction> { interaction ->
    if (interaction is DragInteraction.Start) {
        // This collector only ever sets true, never false.
        setSyncing(syncing, true)
    }
}
