/*
 * Pairs a review filter with the label its chip shows and whether that chip is selected.
 */
package com.velnoro.p3.ui.shell.compact.combine

import androidx.compose.runtime.Immutable
import com.velnoro.app.ui.shell.syncresolve.CombineReviewFilter

@Immutable
data class CombineFilterChipUiModel(
    val filter: CombineReviewFilter,
    val label: String,
    val selected: Boolean,
)
