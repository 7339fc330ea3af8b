package com.velnoro.p3.ui.shell.contextbar

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.ui.components.filters.FilterColumn
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

object FilterMenu {

    @Composable
    private fun CompactMultiSelectList(
        column: FilterColumn,
        options: List<FilterMultiSelectOption>,
        selectedIds: Set<String>,
        isSelected: (FilterMultiSelectOption) -> Boolean,
        tags: List<Tag>,
        sourceIds: List<String>,
        sourceNames: List<String>,
        onSelectionChanged: (
            tags: List<Tag>,
            sourceIds: List<String>,
            sourceNames: List<String>,
        ) -> Unit,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            if (options.isEmpty()) {
                TangleText(
                    text = "No results",
                    modifier = Modifier.padding(
                        horizontal = 0.dp,
                        vertical = TangleDesignSystem.spacing.medium,
                    ),
                    style = TangleDesignSystem.typography.bodySmall(),
                    color = DesignColors.Palette.Neutral.N4,
                )
                // Returns from the composable early, so no section labels or rows are emitted for
                // an empty list.
                return
            }

            // Counted once up front so both section labels can be placed in a single pass over
            // options.
            val selectedOptionCount = options.count { option -> isSelected(option) }
            options.forEachIndexed { optionIndex, option ->
                // A count label goes before the first option, an "all" label after the selected ones.
                if (optionIndex == 0 && selectedOptionCount > 0) {
                    CompactValueSectionLabel(selectedCountLabel(selectedOptionCount))
                }
                // Assumes options arrive with every selected one ahead of the unselected ones, so
                // the index equal to the selected count is where the unselected run starts; if all
                // are selected the "all" label is never shown.
                if (optionIndex == selectedOptionCount) {
                    CompactValueSectionLabel(allLabel(column.label))
                }
                // The selection state is captured per row, and toggleSelection is told the state
                // as it was when the row was composed.
                val selected = isSelected(option)
                CompactValueRow(
                    label = option.label,
                    selected = selected,
                    enabled = !option.isDisabled,
                    onClick = option.takeUnless { it.isDisabled }?.let {
                        {
                            toggleSelection(
                                option = option,
                                selected = selected,
                                tags = tags,
                                sourceIds = sourceIds,
                                sourceNames = sourceNames,
                                onSelectionChanged = onSelectionChanged,
                            )
                        }
                    },
                    subtitle = option.disabledReason
                        ?: option.sourceName?.takeIf {
                            option.label.containsNormalized(selectedIds)
                        },
                    icon = option.icon,
                    dotColor = option.dotColor,
                    testTag = "ui-shell:filter-option:${column.id.name}:${option.id}",
                )
            }
        }
    }
}
