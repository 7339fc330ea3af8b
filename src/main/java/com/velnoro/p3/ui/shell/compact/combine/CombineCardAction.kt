/*
 * Models each action on the compact combine card as one sealed type, so a when over it can cover
 * every case without an else branch; three cases carry no data, and seven carry the id of the
 * suggestion they act on.
 */
package com.velnoro.p3.ui.shell.compact.combine

import com.velnoro.app.ui.shell.syncresolve.CombineReviewFilter

sealed interface CombineCardAction {
    data object FindMatches : CombineCardAction
    data class SelectFilter(val filter: CombineReviewFilter) : CombineCardAction
    data class OpenDetails(val suggestionId: String) : CombineCardAction
    data object CloseDetails : CombineCardAction
    data object BackToPicker : CombineCardAction
    data class Combine(val suggestionId: String) : CombineCardAction
    data class KeepSeparate(val suggestionId: String) : CombineCardAction
    data class Dismiss(val suggestionId: String) : CombineCardAction
    data class Acknowledge(val suggestionId: String) : CombineCardAction
    data class Undo(val suggestionId: String) : CombineCardAction
    /**
     * Unlike the cases around it, this one is keyed by track and list, not by suggestion.
     */
    data class OpenCheck(val trackKey: String, val listId: String) : CombineCardAction
    data class ToggleList(val suggestionId: String, val listId: String) : CombineCardAction
}
