package com.velnoro.app.ui.shell.sidebar

import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.p3.ui.designsystem.components.TangleCardDotTone
import com.velnoro.p3.ui.designsystem.components.TangleCardListType

/**
 * Summary of a combined saved list / filter row for the inspector. [title], [secondary], and [counter]
 * are already resolved labels. [counterWarningPrefixLength] is how many leading characters of [counter]
 * the warning tone applies to.
 */
data class ShellCombinedListInspectorSummary(
    val itemId: String,
    val sourceKind: SourceKind,
    val title: String,
    val secondary: String,
    val counter: String,
    val listType: TangleCardListType? = null,
    val dotTone: TangleCardDotTone? = null,
    val counterWarningPrefixLength: Int = 0,
)
