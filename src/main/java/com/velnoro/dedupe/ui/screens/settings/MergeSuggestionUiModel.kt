package com.velnoro.dedupe.ui.screens.settings

import com.velnoro.p3.domain.fingerprint.AudioVerdict

/**
 * Pairs the two tracks of one merge suggestion with its score, in raw and percent form, and an
 * optional audio verdict.
 */
data class MergeSuggestionUiModel(
    val suggestionId: Long,
    val trackA: MergeSuggestionTrackInfo,
    val trackB: MergeSuggestionTrackInfo,
    val score: Double,
    val scorePercent: Int,
    val audio: AudioVerdict?,
)
