/*
 * Immutable state for a match-check view: the yours track, an optional found track and reason, two
 * button lists, offers and rejected tracks.
 */
package com.velnoro.p3.ui.shell.compact.combine

import androidx.compose.runtime.Immutable

@Immutable
data class MatchCheckUiModel(
    val title: String,
    val yours: MatchCheckTrackUiModel,
    val found: MatchCheckTrackUiModel?,
    val reason: String?,
    val buttons: List<MatchCheckButtonUiModel>,
    val secondary: List<MatchCheckButtonUiModel>,
    val offers: List<MatchCheckOfferUiModel>,
    val rejected: List<MatchCheckTrackUiModel>,
)
