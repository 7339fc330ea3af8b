/*
 * Builds two parts of the compact advanced filter sheet: a footer with a match count, a
 * live-update hint and a button that calls onShowTracks, and a card listing conditions that come
 * from the filter bar. The footer builds its count label and its button label from the same
 * resultCountText. In the card, tapping a row reports that row's rowId to onRemoveLinked. The
 * private helpers at the end pass a group's id and a new value on to a callback the caller
 * supplies.
 */
package com.velnoro.app.ui.shell.contextbar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.SpacingScale
import com.velnoro.p3.ui.components.filters.AdvancedGroupOperator

// Bottom of the advanced filter sheet: the match count, a hint, and the button that shows the results.
@Composable
internal fun CompactAdvancedFilterSummary(
    spacing: SpacingScale,
    resultCountText: String,
    onShowTracks: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        CompactFilterSheetDivider()
        Row(
            Modifier
                .fillMaxWidth()
                .padding(
                    start = spacing.space24,
                    top = spacing.space12,
                    end = spacing.space16,
                    bottom = spacing.space24,
                ),
            horizontalArrangement = Arrangement.spacedBy(spacing.space12),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives this text column all the width the button does not use, so the
            // button keeps its own width at the end of the row.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The count label is drawn only when pluralizeMatches returns non-null; otherwise
                // only the hint line appears above the button.
                pluralizeMatches(resultCountText)?.let { countLabel ->
                    TangleText(
                        countLabel,
                        modifier = Modifier.testTag("compact-advanced-filter-count"),
                        style = TangleDesignSystem.typography.captionStyle(),
                        color = DesignColors.DarkTheme.DarkPrimary.tone1,
                    )
                }
                TangleText(
                    "Updates as you edit",
                    style = TangleDesignSystem.typography.bodyStyle(),
                    color = DesignColors.DarkTheme.DarkPrimary.tone6,
                )
            }
            // The button label comes from the same resultCountText as the count label above, so
            // both read from one value.
            TangleButton(
                label = showTracksLabel(resultCountText),
                onClick = onShowTracks,
                size = TangleButtonSize.Medium,
                appearance = TangleButtonAppearance.Filled,
                tone = TangleButtonTone.Brand,
                modifier = Modifier.testTag("compact-advanced-filter-show"),
            )
        }
    }
}

@Composable
internal fun AlsoFilteredByCard(
    linkedConditions: List<CompactAdvancedCondition>,
    onRemoveLinked: (String) -> Unit,
) {
    CompactAdvancedCard("compact-advanced-filter-bar-group") {
        CompactAdvancedCardHeader(
            title = "Also filtered by",
            subtitle = "The filters in your filter bar. Changes here show there too.",
        )
        // The first row gets "Where" and every later row gets the AllTrue connector, so the list
        // reads as conditions that must all hold; a divider is drawn only above rows after the
        // first.
        linkedConditions.forEachIndexed { index, condition ->
            val connector = if (index == 0) "Where" else AdvancedGroupOperator.AllTrue.connector
            // onRemove is null, so these rows show no separate remove control; the whole row's
            // click calls onRemoveLinked with the rowId.
            CompactAdvancedConditionRow(
                prefix = connector,
                condition = condition,
                showDivider = index > 0,
                onClick = { onRemoveLinked(condition.rowId) },
                onRemove = null,
                testTag = CompactFilterTags.barConditionTestTag(condition.rowId),
            )
        }
    }
}

/**
 * Calls the callback with the group's id and the chosen operator; the callback's first parameter
 * type is String?.
 */
private fun emitGroupOperatorChange(
    onGroupOperatorChange: (String?, AdvancedGroupOperator) -> Unit,
    group: CompactAdvancedGroup,
    operator: AdvancedGroupOperator,
) {
    onGroupOperatorChange(group.id, operator)
}

/**
 * Passes the group's id and the new text value to onGroupValueChange.
 */
private fun emitGroupTextChange(
    onGroupValueChange: (String?, String) -> Unit,
    group: CompactAdvancedGroup,
    value: String,
) {
    onGroupValueChange(group.id, value)
}

/**
 * Passes the group's id and the new label to onGroupLabelChange.
 */
private fun emitGroupLabelChange(
    onGroupLabelChange: (String?, String) -> Unit,
    group: CompactAdvancedGroup,
    value: String,
) {
    onGroupLabelChange(group.id, value)
}

/**
 * Reports only the group's id, with no value.
 */
private fun emitFilterChange(
    onFilterChange: (String?) -> Unit,
    group: CompactAdvancedGroup,
) {
    onFilterChange(group.id)
}

/**
 * Passes the value to the callback unchanged, with no group id.
 */
private fun emitStringChange(
    onStringChange: (String) -> Unit,
    value: String,
) {
    onStringChange(value)
}
