package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** Data required to render one pairwise duplicate comparison. */
data class ResolveDuplicatesAnalysisCardData(
    val title: String,
    val artist: String,
    val confidencePercent: Int,
    val confidenceAppearance: ResolveDuplicatesConfidenceAppearance,
    val first: ComparisonRow,
    val second: ComparisonRow,
    val matches: @Composable ColumnScope.() -> Unit,
    val closeMatches: @Composable ColumnScope.() -> Unit,
    val differencesOrUnavailable: @Composable ColumnScope.() -> Unit,
    val matchesVisible: Boolean,
    val closeMatchesVisible: Boolean,
    val differencesOrUnavailableVisible: Boolean,
)
