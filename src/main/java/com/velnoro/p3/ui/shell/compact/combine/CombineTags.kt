/*
 * Builds tag strings for the compact combine UI by joining a fixed prefix with the given ids,
 * separated by colons, so different suggestions, lists or tracks get different tags.
 */
package com.velnoro.p3.ui.shell.compact.combine

import com.velnoro.app.ui.shell.syncresolve.CombineReviewFilter

object CombineTags {
    fun cardTag(suggestionId: String): String = "ui-shell:compact-combine-card:$suggestionId"
    /**
     * For suggestion "s1" this gives "ui-shell:compact-combine-card:s1:options", which begins with
     * that card's cardTag.
     */
    fun cardOptionsTag(suggestionId: String): String = "ui-shell:compact-combine-card:$suggestionId:options"
    fun cardOkTag(suggestionId: String): String = "ui-shell:compact-combine-card:$suggestionId:ok"
    fun cardUndoTag(suggestionId: String): String = "ui-shell:compact-combine-card:$suggestionId:undo"
    fun pillTag(suggestionId: String, listId: String): String =
        "ui-shell:compact-combine-pill:$suggestionId:$listId"
    fun trackTag(trackKey: String): String =
        "ui-shell:compact-combine-track:$trackKey"
    fun detailListTag(suggestionId: String): String =
        "ui-shell:compact-combine-detail:list:$suggestionId"
    /**
     * Uses the filter's name, so the tag changes whenever that name does.
     */
    fun reviewFilterTag(filter: CombineReviewFilter): String =
        "ui-shell:compact-combine-review:filter:${filter.name}"

}

/** The tags under the name the review's cards use. */
typealias CompactCombineTags = CombineTags
