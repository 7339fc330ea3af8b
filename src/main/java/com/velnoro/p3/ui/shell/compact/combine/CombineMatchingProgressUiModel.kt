package com.velnoro.p3.ui.shell.compact.combine

import androidx.compose.runtime.Immutable

/** Progress line of the combine matching, with an optional [fraction]. */
@Immutable
data class CombineMatchingProgressUiModel(
    val line: String,
    val needsCheck: String?,
    val fraction: Float?,
    val note: String?,
)
