package com.velnoro.p3.ui.shell.compact.contextmenu

import com.velnoro.player.ui.shell.compact.CompactAction

/**
 * The four types of compact track context-menu actions.
 *
 * [Details] carries a [CompactAction] to pass on to the action callback.
 * [ShowDetails] invokes the details callback. [Hide] and [BandcampDownload] trigger their
 * sub-sheets.
 */
sealed interface ContextMenuAction {
    /**
     * Only this case reaches the caller's action callback; the others are handled inside the
     * provider or by the details callback.
     */
    data class Details(val action: CompactAction) : ContextMenuAction
    data object ShowDetails : ContextMenuAction
    /**
     * Sets a pending flag rather than acting at once, so a sub-sheet can ask for the choice first.
     */
    data object Hide : ContextMenuAction
    data object BandcampDownload : ContextMenuAction
}
