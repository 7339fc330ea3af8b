/*
 * Builds the scrollable body of the compact advanced-filter sheet: an optional card for fields
 * already filtered from the bar, then each condition group's card, then an add-group button. A
 * join switch sits between neighbouring group cards. Each group card shows a header with an
 * optional remove button, an operator segmented control, its condition rows and an add-condition
 * button. Every edit leaves through a callback carrying the group and, where relevant, the row id,
 * so the caller owns all state. Small semantics helpers and a tap filter support the join switch
 * and condition rows.
 */
package com.velnoro.app.ui.shell.contextbar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.components.filters.AdvancedGroupOperator
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleSegmentedControl
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.modifiers.compactHitArea
import com.velnoro.p3.ui.designsystem.tokens.SpacingScale

/**
 * Lays out the sheet body inside the caller's Column; the ColumnScope receiver is what makes
 * weight available below.
 */
@Composable
internal fun ColumnScope.AdvancedFilterSheetContent(
    space: SpacingScale,
    joinGroupsBy: AdvancedGroupOperator,
    groups: List<CompactAdvancedGroup>,
    barFields: List<CompactAdvancedCondition>,
    onBarField: (String) -> Unit,
    onAddGroup: () -> Unit,
    onJoinChange: (AdvancedGroupOperator) -> Unit,
    onGroupOperatorChange: (CompactAdvancedGroup, AdvancedGroupOperator) -> Unit,
    onConditionChange: (CompactAdvancedGroup, String) -> Unit,
    onConditionRemove: (CompactAdvancedGroup, String) -> Unit,
    onRemoveGroup: (CompactAdvancedGroup) -> Unit,
    onAddCondition: (String?) -> Unit,
) {
    // weight(1f) gives this column the height left in the parent, so verticalScroll has a bounded
    // area to scroll within instead of growing past the sheet.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
            .verticalScroll(rememberScrollState())
            .padding(vertical = space.space16),
        verticalArrangement = Arrangement.spacedBy(space.space12),
    ) {
        // The card is skipped entirely when no bar fields are set, so no empty header appears.
        if (barFields.isNotEmpty()) {
            AlsoFilteredByCard(barFields, onBarField)
        }
        // A switch is drawn only before the second and later groups, so a single group shows none
        // and three groups show two, all bound to the same joinGroupsBy.
        groups.forEachIndexed { index, group ->
            if (index > 0) {
                // Passes joinGroupsBy when it is one of operatorChoices, otherwise null.
                CompactGroupJoinSwitch(
                    operator = joinGroupsBy.takeIf { operatorChoices.contains(it) },
                    onSelect = onJoinChange,
                )
            }
            // Each callback wraps the current group so the caller learns which group changed
            // without tracking indices.
            CompactAdvancedGroupCard(
                group = group,
                onOperatorChange = { operator -> onGroupOperatorChange(group, operator) },
                onConditionChange = { rowId -> onConditionChange(group, rowId) },
                onConditionRemove = { rowId -> onConditionRemove(group, rowId) },
                onRemove = group.id?.let { { onRemoveGroup(group) } },
                onAddCondition = { onAddCondition(group.id) },
            )
        }
        TangleButton(
            label = "Add another group",
            onClick = onAddGroup,
            size = TangleButtonSize.Medium,
            appearance = TangleButtonAppearance.Tonal,
            tone = TangleButtonTone.Neutral,
            icon = AppIcons.plus,
            modifier = Modifier
                .padding(horizontal = space.space16)
                .testTag("compact-advanced-filter-add-group"),
        )
    }
}

/**
 * Small ghost button with a compact hit area, used as the optional trailing slot of a group
 * header.
 */
@Composable
private fun RemoveGroupButton(onRemove: () -> Unit) {
    TangleButton(
        label = "Remove",
        onClick = onRemove,
        modifier = Modifier.compactHitArea(),
        size = TangleButtonSize.Small,
        appearance = TangleButtonAppearance.Ghost,
        tone = TangleButtonTone.Neutral,
        icon = AppIcons.trash,
    )
}

/**
 * Renders one group's card body; onRemove decides whether the header gets a remove button.
 */
@Composable
internal fun ColumnScope.CompactAdvancedGroupCardContent(
    group: CompactAdvancedGroup,
    onRemove: (() -> Unit)?,
    onOperatorChange: (AdvancedGroupOperator) -> Unit,
    space: SpacingScale,
    onAddCondition: () -> Unit,
    onConditionChange: (String) -> Unit,
    onConditionRemove: (String) -> Unit,
) {
    // A null onRemove leaves trailing null, so groups whose id is null get no remove button.
    CompactAdvancedCardHeader(
        title = "Match " + operatorKey(group.operator) + " of these",
        trailing = if (onRemove == null) null else {
            { RemoveGroupButton(onRemove) }
        },
    )
    // Offers every operator entry and labels each one through operatorLabel; tapping one reports
    // it through onOperatorChange.
    TangleSegmentedControl(
        AdvancedGroupOperator.entries,
        group.operator,
        onOperatorChange,
        { operator -> operatorLabel(operator) },
        Modifier.padding(start = space.space16, end = space.space16, bottom = space.space8),
    )
    // The first row reads "Where" and later rows use the group's connector; a divider appears only
    // above the second and later rows.
    group.conditions.forEachIndexed { index, condition ->
        CompactAdvancedConditionRow(
            prefix = if (index == 0) "Where" else group.operator.connector,
            condition = condition,
            showDivider = index > 0,
            onClick = { onConditionChange(condition.rowId) },
            onRemove = { onConditionRemove(condition.rowId) },
            testTag = CompactFilterTags.conditionTestTag(condition.rowId),
        )
    }
    // Separates the condition rows from the add button even when the group has no conditions.
    CompactFilterSheetDivider()
    TangleButton(
        label = "Add condition",
        onClick = onAddCondition,
        size = TangleButtonSize.Medium,
        appearance = TangleButtonAppearance.Ghost,
        tone = TangleButtonTone.Brand,
        icon = AppIcons.plus,
        modifier = Modifier
            .padding(horizontal = space.space8)
            .heightIn(min = 48.dp)
            .testTag(CompactFilterTags.addTestTag(group.id)),
    )
}

/**
 * Gives the remove action a spoken label that names the field, such as "Remove " followed by the
 * field label.
 */
internal fun SemanticsPropertyReceiver.removeConditionDescription(condition: CompactAdvancedCondition) {
    contentDescription = "Remove " + condition.fieldLabel
}

internal fun SemanticsPropertyReceiver.joinSwitchDescription() {
    contentDescription = "Join groups with"
}

// Only reports a change when the tapped operator is not already the selected one.
internal fun selectJoinOperator(
    isSelected: Boolean,
    onChange: (AdvancedGroupOperator) -> Unit,
    operator: AdvancedGroupOperator,
) {
    // Re-tapping the selected operator does nothing, so onChange only fires on a real change.
    if (!isSelected) {
        onChange(operator)
    }
}

/**
 * Exposes the selection state to accessibility services.
 */
internal fun SemanticsPropertyReceiver.markSelected(isSelected: Boolean) {
    selected = isSelected
}

/**
 * Upper-cases only the first character of the operator key, so a key like "abc" shows as "Abc".
 */
private fun operatorLabel(operator: AdvancedGroupOperator): String =
    operatorKey(operator).replaceFirstChar { character -> character.uppercase() }

// Operators the join switch between groups can show.
internal val operatorChoices: List<AdvancedGroupOperator> = AdvancedGroupOperator.entries
