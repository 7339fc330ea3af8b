/*
 * Review state: filter chips, match cards, optional status text and three flags, marked @Immutable
 * for Compose.
 */
package com.velnoro.p3.ui.shell.compact.combine

import androidx.compose.runtime.Immutable

@Immutable
data class CombineReviewUiModel(
    val filters: List<CombineFilterChipUiModel>,
    val cards: List<CombineMatchCardUiModel>,
    val looking: Boolean,
    val status: String?,
    val nothingFound: Boolean,
    val scanning: Boolean,
)
