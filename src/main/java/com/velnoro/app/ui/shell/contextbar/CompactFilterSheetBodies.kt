/*
 * Builds the bodies of a compact filter bottom sheet: a footer with Remove and Apply buttons for
 * editing a filter, a footer with an Advanced filter link for adding one, and the scrollable
 * editor column that sits above them. FilterEditorColumn asks splitOperators for a pair of
 * operator lists, shows the first as a segmented control and the second through
 * CompactMoreComparisons, and places an optional search field and the caller's content between
 * them. Its height is held in remembered state that recordMeasuredHeight only ever raises, so the
 * column keeps its tallest size as content changes. The remaining helpers forward a state write, a
 * semantics flag or a change callback.
 */
package com.velnoro.app.ui.shell.contextbar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.components.filters.FilterColumn
import com.velnoro.p3.ui.components.filters.FilterColumnId
import com.velnoro.p3.ui.components.filters.FilterOperator
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSearch
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.tokens.SpacingScale
import java.util.Locale

/**
 * Lays out Remove at the start and Apply at the end of the footer row; the RowScope is passed in
 * because weight is only callable inside a row scope.
 */
@Composable
private fun RemoveAndApplyRow(
    onRemove: () -> Unit,
    onDismiss: () -> Unit,
    onApply: () -> Unit,
    enabled: Boolean,
    scope: RowScope,
) {
    // Remove hands both onRemove and onDismiss to invokeBoth from one tap, and it is not gated by
    // enabled; only Apply is.
    TangleButton(
        label = "Remove",
        onClick = { invokeBoth(onRemove, onDismiss) },
        modifier = Modifier.testTag("compact-filter-editor-remove"),
        size = TangleButtonSize.Medium,
        appearance = TangleButtonAppearance.Ghost,
        tone = TangleButtonTone.Neutral,
        leadingIcon = AppIcons.remove(),
        trailingIcon = null,
    )

    with(scope) {
        // The weight-1 spacer takes all leftover row width, which pushes Apply to the end edge.
        Box(Modifier.weight(weight = 1f))
    }
    TangleButton(
        label = "Apply",
        onClick = onApply,
        modifier = Modifier.testTag("compact-filter-editor-apply"),
        size = TangleButtonSize.Medium,
        appearance = TangleButtonAppearance.Filled,
        tone = TangleButtonTone.Brand,
        leadingIcon = null,
        trailingIcon = null,
        enabled = enabled,
    )
}

@Composable
internal fun CompactFilterEditorBody(
    onRemove: () -> Unit,
    onDismiss: () -> Unit,
    onApply: () -> Unit,
    enabled: Boolean,
) {
    CompactFilterSheetFooter {
        // Passes the footer lambda's receiver through as the RowScope that RemoveAndApplyRow needs
        // for its spacer.
        RemoveAndApplyRow(onRemove, onDismiss, onApply, enabled, this)
    }
}

// Only ever grows the stored height, so the editor keeps its tallest measured size.
private fun recordMeasuredHeight(
    density: Density,
    measuredHeight: MutableState<Dp>,
    size: IntSize,
) {
    // Converts pixels to Dp with the current density, so 600 px at density 2.0 becomes 300.dp.
    val measured = with(density) { size.height.toDp() }
    val current = measuredHeight.value

    // Equal or smaller sizes return without writing, so a stored 300.dp survives content shrinking
    // to 200.dp and no state change is triggered.
    if (measured <= current) {
        return
    }
    measuredHeight.value = measured
}

@Composable
internal fun FilterEditorColumn(
    spacing: SpacingScale,
    operators: List<FilterOperator>,
    operatorLabel: (FilterOperator) -> String,
    comparisons: List<FilterOperator>,
    operator: FilterOperator,
    onOperatorChange: (FilterOperator) -> Unit,
    onComparisonChange: (FilterOperator) -> Unit,
    showSearch: Boolean,
    searchText: String,
    onSearchChange: (String) -> Unit,
    searchLabel: String,
    columnId: FilterColumnId,
    content: @Composable () -> Unit,
    scope: ColumnScope,
) {
    val density = LocalDensity.current
    val measuredHeight = androidx.compose.runtime.remember { mutableStateOf(value = 0.dp) }
    // weight(1f, fill = false) lets the column use up to the parent's remaining height without
    // being stretched to it, and the minimum starts at 0.dp, then follows the tallest recorded
    // height.
    val availableHeight = with(scope) { Modifier.fillMaxWidth().weight(weight = 1f, fill = false) }
        .heightIn(min = measuredHeight.value)

    // onSizeChanged sits before verticalScroll, so it sees the scroll container's bounded size
    // rather than the full scrollable content height.
    Column(
        modifier = availableHeight
            .onSizeChanged { size ->
                recordMeasuredHeight(density, measuredHeight, size)
            }
            .verticalScroll(androidx.compose.foundation.rememberScrollState())
            .padding(horizontal = spacing.space24, vertical = spacing.space4),
        verticalArrangement = Arrangement.spacedBy(spacing.space12),
        horizontalAlignment = Alignment.Start,
    ) {
        // Keyed on both lists, so the split is recomputed only when either list changes.
        val operatorGroups = androidx.compose.runtime.remember(comparisons, operators) {
            splitOperators(comparisons, operators)
        }
        val (primaryOperators, secondaryOperators) = operatorGroups
        val primaryCanShowSegment = primaryOperators.size >= 2
        // The segment appears with two or more primary operators, or with exactly one when
        // secondary ones also exist; one primary and no secondary hides it.
        if (primaryCanShowSegment || (primaryOperators.isNotEmpty() && secondaryOperators.isNotEmpty())) {
            // Null when the current operator belongs to the secondary list, so the segment then
            // shows no selection.
            val selectedPrimaryOperator = operator.takeIf { it in primaryOperators }
            CompactOperatorSegment(
                items = primaryOperators,
                selected = selectedPrimaryOperator,
                onSelect = onOperatorChange,
                label = operatorLabel,
                testTag = androidx.compose.runtime.remember { CompactFilterTags::operator },
            )
        }
        if (showSearch) {
            TanglePopoverSearch(
                value = searchText,
                onValueChange = onSearchChange,
                placeholder = "Search ${searchLabel.lowercase(Locale.ROOT)}",
                testTag = "ui-shell:filter-search:${columnId.name}",
            )
        }
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            content()
        }
        // Only an operator found in the secondary list is passed as selected; otherwise null.
        val selectedSecondaryOperator = operator.takeIf { it in secondaryOperators }
        CompactMoreComparisons(
            items = secondaryOperators,
            selected = selectedSecondaryOperator,
            onSelect = onComparisonChange,
            label = operatorLabel,
            tag = androidx.compose.runtime.remember { CompactFilterTags::operator },
        )
    }
}

@Composable
private fun AdvancedFilterButton(
    onAdvanced: () -> Unit,
    scope: RowScope,
) {
    // Link-style button kept at least 48.dp tall.
    TangleButton(
        label = "Advanced filter",
        onClick = onAdvanced,
        modifier = Modifier
            .heightIn(min = 48.dp)
            .testTag("compact-add-filter-advanced"),
        size = TangleButtonSize.Medium,
        appearance = TangleButtonAppearance.Link,
        tone = TangleButtonTone.Brand,
        leadingIcon = AppIcons.funnelSimple,
        trailingIcon = null,
    )
}

@Composable
internal fun CompactAddFilterBody(onAdvanced: () -> Unit) {
    CompactFilterSheetFooter {
        AdvancedFilterButton(onAdvanced, this)
    }
}

internal fun setSearchText(
    state: MutableState<String>,
    text: String,
) {
    // Writes straight into the state, so every composable reading it recomposes with the new text.
    state.value = text
}

private fun markAsHeading(receiver: androidx.compose.ui.semantics.SemanticsPropertyReceiver) {
    // Flags the semantics node as a heading for accessibility services.
    receiver.heading()
}

internal fun emitFilterChange(
    onChange: (FilterColumn) -> Unit,
    column: FilterColumn,
) {
    // Forwards the column to the callback unchanged.
    onChange.invoke(column)
}
