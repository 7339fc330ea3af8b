package com.velnoro.player.ui.shell.compact

import com.velnoro.player.ui.components.MembershipPopoverFilter

/**
 * Events emitted by the Add to… sheet surface.
 */
sealed interface AddToSheetAction {
    /**
     * Search query typed into the sheet.
     */
    data class Search(val text: String) : AddToSheetAction
    /**
     * Create carries no data, so one shared object serves every emission.
     */
    data object Create : AddToSheetAction
    /** Filter selection changed. */
    data class SelectFilter(val filter: MembershipPopoverFilter) : AddToSheetAction
    /** Body item toggled. */
    data class Toggle(val key: String) : AddToSheetAction
    /** Dismiss the sheet. */
    data object Dismiss : AddToSheetAction
}
