package com.velnoro.app.ui.shell.contextbar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.velnoro.p3.ui.components.filters.AdvancedGroupOperator
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.player.ui.shell.compact.CompactSheetHeight
import com.velnoro.player.ui.shell.compact.CompactSheetScaffold

// Shared footer the filter sheets fill with their inline actions: a top divider over a
// padded, full-width actions row.
@Composable
internal fun CompactFilterSheetFooter(content: @Composable RowScope.() -> Unit) {
    // The top divider is drawn inline with the same hairline stroke and tone as the section
    // separator, so the footer line matches the others.
    val spacing = TangleDesignSystem.spacing
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(TangleDesignSystem.strokes.hairline)
                .background(DesignColors.AccentTheme.AccentPrimary.instance.tone3),
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = spacing.space24, vertical = spacing.space16),
            horizontalArrangement = Arrangement.spacedBy(spacing.space8),
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}

// Full-width hairline separator between sheet sections.
@Composable
internal fun CompactFilterSheetDivider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(TangleDesignSystem.strokes.hairline)
            .background(DesignColors.AccentTheme.AccentPrimary.instance.tone3),
    )
}

// Rounded, bordered card that groups one block of the advanced filter; the test tag is passed in.
@Composable
internal fun CompactAdvancedCard(testTag: String, content: @Composable ColumnScope.() -> Unit) {
    val spacing = TangleDesignSystem.spacing
    val shape = RoundedCornerShape(TangleDesignSystem.radii.card)
    // Padding comes before clip and border, so the inset stays outside the rounded outline. The
    // test tag covers only the bordered card.
    Column(
        modifier = Modifier
            .padding(horizontal = spacing.space16)
            .fillMaxWidth()
            .clip(shape)
            .background(DesignColors.ContrastTheme.ContrastPrimary.instance.tone7)
            .border(
                width = TangleDesignSystem.strokes.hairline,
                color = DesignColors.AccentTheme.AccentPrimary.instance.tone3,
                shape = shape,
            )
            .testTag(testTag),
        content = content,
    )
}

/**
 * Full-screen compact sheet for editing the advanced filter: the filter bar's conditions, then a
 * card for each group (its operator, its conditions, Add condition), joined by the operator between
 * groups. A null group id is the root group.
 */
@Composable
internal fun CompactAdvancedFilterSheet(
    barConditions: List<CompactAdvancedCondition>,
    groups: List<CompactAdvancedGroup>,
    operator: AdvancedGroupOperator,
    selectedGroupId: String?,
    onGroupOperatorChange: (String?, AdvancedGroupOperator) -> Unit,
    onJoinChange: (AdvancedGroupOperator) -> Unit,
    onBarConditionSelect: (String) -> Unit,
    onConditionEdit: (String?, String) -> Unit,
    onConditionRemove: (String?, String) -> Unit,
    onAddCondition: (String?) -> Unit,
    onRemoveGroup: (String) -> Unit,
    onAddGroup: () -> Unit,
    onDismiss: () -> Unit,
) {
    val spacing = TangleDesignSystem.spacing
    // The sheet is fixed at full-screen height, and the body takes the leftover space through
    // weight(1f). This needs the scaffold to place the body in a column-like scope.
    CompactSheetScaffold(
        onClose = onDismiss,
        modifier = Modifier
            .testTag("compact-advanced-filter-sheet")
            .semantics { setAdvancedFilterDescription() },
        height = CompactSheetHeight.FullScreen,
        header = {
            AdvancedFilterHeader(spacing = spacing, onClose = onDismiss)
        },
        body = {
            AdvancedFilterSheetContent(
                space = spacing,
                joinGroupsBy = operator,
                groups = groups,
                barFields = barConditions,
                onBarField = onBarConditionSelect,
                onAddGroup = onAddGroup,
                onJoinChange = onJoinChange,
                onGroupOperatorChange = { group, op -> onGroupOperatorChange(group.id, op) },
                onConditionChange = { group, rowId -> onConditionEdit(group.id, rowId) },
                onConditionRemove = { group, rowId -> onConditionRemove(group.id, rowId) },
                onRemoveGroup = { group -> group.id?.let(onRemoveGroup) },
                onAddCondition = onAddCondition,
            )
        },
    )
}

private const val AdvancedFilterSheetDescription = "Advanced filter sheet"

/**
 * Setting the description on the scaffold modifier gives accessibility services one label for the
 * whole sheet, on top of the test tag used by UI tests.
 */
private fun SemanticsPropertyReceiver.setAdvancedFilterDescription() {
    contentDescription = AdvancedFilterSheetDescription
}
