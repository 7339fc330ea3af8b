/*
 * Display data for one match-check track; three fields are nullable, and nothing here ties playing
 * to playable.
 */
package com.velnoro.p3.ui.shell.compact.combine

import androidx.compose.runtime.Immutable

@Immutable
data class MatchCheckTrackUiModel(
    val key: String,
    val eyebrow: String,
    val title: String,
    val subtitle: String?,
    val sourceLabel: String?,
    val confidenceLabel: String?,
    val playable: Boolean,
    val playing: Boolean,
)
