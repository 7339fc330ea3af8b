package com.velnoro.mobile.ui.shell.host

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.velnoro.player.ui.shell.compact.SelectionBarAction
import com.velnoro.player.ui.shell.compact.SelectionBarState

/**
 * What the phone shell's host offers a screen whose tracks can be picked: whether picking is on,
 * the selection bar it shows meanwhile, turning picking on or off, and the bar's actions.
 */
interface CompactSelectionHost {
    val isSelecting: Boolean
    val selectionBar: SelectionBarState?

    fun toggleSelecting()

    fun onSelectionAction(action: SelectionBarAction)
}

/** The phone shell's selection host; null where no phone shell hosts the screen (the desktop). */
val LocalCompactSelectionHost: ProvidableCompositionLocal<CompactSelectionHost?> = staticCompositionLocalOf { null }
