package com.velnoro.p3.ui.shell.contextbar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.velnoro.p3.domain.filtering.FilterInputShape
import com.velnoro.p3.ui.components.filters.DurationFilterOptions
import com.velnoro.p3.ui.components.filters.FilterColumn
import com.velnoro.p3.ui.components.filters.FilterColumnId
import com.velnoro.p3.ui.components.filters.FilterOperator
import com.velnoro.p3.ui.components.filters.MusicalKeys
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.ContextMenuOptionList
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens

// Options for a single-select column: only the key column has a fixed list, each key serving as both
// value and label; other columns offer none.
private val FilterColumn.singleSelectOptions: List<FilterSingleSelectOption>
    get() = when (id) {
        FilterColumnId.KEY ->
            MusicalKeys.keys.map { FilterSingleSelectOption(value = it, label = it) }
        else -> emptyList()
    }

@Composable
private fun SingleSelectFilterMenuBody(
    column: FilterColumn,
    text: String,
    selected: String,
    onSelect: (String) -> Unit,
) {
    // The list is recomputed only when the column id or typed text changes; the key list is fixed,
    // so selection changes don't need to invalidate it.
    val filtered = remember(column.id, text) {
        val query = text.trim()
        column.singleSelectOptions.filter {
            // A blank or whitespace-only query shows every option; otherwise matching is a
            // case-insensitive substring test on the label.
            query.isBlank() || it.label.contains(query, ignoreCase = true)
        }
    }
    ContextMenuOptionList(width = SizeTokens.menuWidth) {
        SingleSelectOptions(
            options = filtered,
            selected = selected,
            onSelect = onSelect,
        )
    }
}

@Composable
private fun CheckboxListFilterMenuBody(
    column: FilterColumn,
    selected: List<String>,
    onChange: (List<String>, List<String>) -> Unit,
) {
    // Every checkbox column uses the duration options; the column argument doesn't change which
    // list is shown.
    val options = DurationFilterOptions.options
    val selectedSet = selected.toSet()
    ContextMenuOptionList(width = SizeTokens.menuWidth) {
        // Stored values without a matching option still render, as locked-on toggles.
        val optionValues = options.map { it.value }.toSet()
        // Duplicates in the stored list are kept here, so a repeated unknown value renders once
        // per occurrence.
        val unknown = selected.filter { it !in optionValues }
        CheckboxListOptions(
            options = options,
            selected = selectedSet,
            onToggle = { value, _ -> onChange(selected, selected.toggleCheckboxValue(value)) },
        )
        // These rows ignore clicks, so an unknown value can't be cleared from this menu.
        unknown.forEach { token ->
            ContextMenuToggleItem(
                label = token,
                selected = true,
                onClick = {},
            )
        }
    }
}

@Composable
private fun CompactLabelledFieldsEditor(
    column: FilterColumn,
    shape: FilterInputShape,
    operator: FilterOperator,
    text: String,
    fieldFocusRequester: FocusRequester,
    onChange: (String) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.fieldGap),
        horizontalAlignment = Alignment.Start,
    ) {
        // The field comes first so the reserved line always sits beneath it.
        CompactLabelledField(column, shape, operator, text, fieldFocusRequester, onChange)
        // Shapes other than plain text input reserve a line below the field.
        if (shape != FilterInputShape.TextInput) {
            compactReservedResultLine()
        }
    }
}
