package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.ui.graphics.Color
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens

/** How one line of a pair's evidence reads: it matches, nearly matches, differs or is missing. */
enum class AnalysisCardMatchingDescriptionAppearance { Match, CloseMatch, Differ, Missing }

/** The confidence band of a duplicate pair: 90% and up, 70% and up, or below. */
enum class ResolveDuplicatesConfidenceAppearance { High, Medium, Low }

/** The analysis header's text size: wide or narrow card. */
enum class ResolveDuplicatesAnalysisHeaderAppearance { Narrow, Wide }

/** The comparison table's layout: the label column shows only when wide. */
enum class ResolveDuplicatesComparisonTableAppearance { Narrow, Wide }

/** The evidence groups side by side or one under another. */
enum class AnalysisCardMatchingDataLayout { Horizontal, Stacked }

/** The analysis card's action buttons: neutral, or the brand's for the merge. */
enum class ResolveDuplicatesAnalysisCardButtonTone { Neutral, Brand }

/** An action button at rest or under the pointer. */
enum class ResolveDuplicatesAnalysisCardButtonState { Default, Hover }

/** How the settled pair's message and its Undo and OK are laid out. */
enum class SyncResolveActionsLayout { Bar, Row, Stacked }

/** The confidence level's texts, its ten segments (counted ones first) and its colours. */
internal data class ConfidenceRowModel(
    val label: String,
    val percentage: String,
    val counted: Int,
    val notCounted: Int,
    val supportingText: String,
    val emphasisColor: Color,
    val countedColor: Color,
)

/** A pair's side in the comparison table. */
typealias ComparisonRow = ResolveDuplicatesComparisonTableInstance

/** The analysis card's widths: design's breakpoints, under the name the card gives them. */
typealias CardSizes = SizeTokens.BreakpointSizes
