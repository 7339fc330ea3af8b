/*
 * Tags section data: a count label and one required collection row.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.runtime.Immutable

@Immutable
data class SourceOverviewListsCardTags(
    val countLabel: String,
    val collections: SourceOverviewListsCardCollectionRow,
)
