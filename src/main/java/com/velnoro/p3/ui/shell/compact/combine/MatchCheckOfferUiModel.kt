/*
 * Wraps one match-check track as an offer, with no other fields.
 */
package com.velnoro.p3.ui.shell.compact.combine

import androidx.compose.runtime.Immutable

@Immutable
data class MatchCheckOfferUiModel(
    val track: MatchCheckTrackUiModel,
)
