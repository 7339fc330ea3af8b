/*
 * Key handler that returns false for every event except an Escape release. On Escape it closes an
 * open dialog first, else a visible detail pane, and returns true to mark the event handled; the
 * flags are fixed when the handler is built.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class EscapeKeyHandler(
    private val dialogOpen: Boolean,
    private val onCloseDialog: () -> Unit,
    private val detailVisible: Boolean,
    private val dirty: Boolean,
    private val onCloseDetail: () -> Unit,
    private val onNavigateBack: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyUp || event.key != Key.Escape) {
            return false
        }
        when {
            dialogOpen -> onCloseDialog()
            // A dirty detail pane is not closed here; Escape falls through to onNavigateBack
            // instead.
            detailVisible && !dirty -> onCloseDetail()
            else -> onNavigateBack()
        }
        return true
    }
}
