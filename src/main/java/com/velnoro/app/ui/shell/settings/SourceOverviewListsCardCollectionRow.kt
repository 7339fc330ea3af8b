/*
 * Immutable row of collections with optional selection and show-more callbacks, checked when it is
 * constructed.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.runtime.Immutable

@Immutable
data class SourceOverviewListsCardCollectionRow(
    val collections: List<SourceOverviewListsCardCollection>,
    val expanded: Boolean,
    val onCollectionSelected: ((SourceOverviewListsCardCollection) -> Unit)?,
    val onShowMore: (() -> Unit)?,
) {
    init {
        // A collapsed row may hold at most 10 collections unless onShowMore is set. For example, a
        // collapsed row with 11 collections and a null onShowMore throws IllegalArgumentException.
        require(expanded || collections.size <= 10 || onShowMore != null) {
            "Collapsed rows with more than 10 collections require onShowMore."
        }
    }
}
