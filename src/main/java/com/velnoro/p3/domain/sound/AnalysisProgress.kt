package com.velnoro.p3.domain.sound

/** How far the analysis of the library's sound has come: [analyzedCount] of [totalCount] tracks. */
data class AnalysisProgress(
    val analyzedCount: Int = 0,
    val totalCount: Int = 0,
    val isAnalyzing: Boolean = false,
)
