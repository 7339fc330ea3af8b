/*
 * Renders one sample for each entry in selectionBarStates: a label, then a compact selection
 * header and a selection bar that share the same state, both capped at compactWidth. Actions from
 * either control go to a handler that discards them.
 */
package com.velnoro.app.ui.shell.gallery

import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.player.ui.shell.compact.CompactSelectionHeader
import com.velnoro.player.ui.shell.compact.SelectionBar
import com.velnoro.player.ui.shell.compact.SelectionBarAction

internal object SelectionBarGalleryComposables {
    /**
     * Kept as a val, so callers get one lambda instance to pass as a slot.
     */
    val selectionBarContent: @Composable () -> Unit = { SelectionBarGalleryContent() }

    @Composable
    private fun SelectionBarGalleryContent() {
        // Each entry splits into its label and state, and samples appear in the collection's
        // order.
        selectionBarStates.forEach { (label, state) ->
            TangleText(
                text = label,
                style = TangleDesignSystem.typography.body,
                color = DesignColors.Dark.Primary.tone6,
            )
            CompactSelectionHeader(
                state = state,
                onAction = ::handleSelectionAction,
                modifier = Modifier.widthIn(max = compactWidth),
            )
            SelectionBar(
                state = state,
                onAction = ::handleSelectionAction,
                modifier = Modifier.widthIn(max = compactWidth),
            )
        }
    }

    /* Selection actions are ignored in the gallery. */
    private fun handleSelectionAction(action: SelectionBarAction) = Unit
}
