package com.velnoro.player.ui.shell.compact

import androidx.compose.runtime.Immutable

/**
 * One labelled group of text in the track details. Carries a list of
 * [CompactSearchLink]s for tokens that can be tapped. Plain text fields
 * with no search affordance use an empty link list.
 */
@Immutable
data class CompactTrackDetailsField(
    val label: String,
    val value: String,
    val links: List<CompactSearchLink>,
)
