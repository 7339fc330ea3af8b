/*
 * Compose pieces for the compact advanced-filter sheets: a pill-shaped switch that picks how a
 * group's conditions are joined, a card that wraps one group, a mapping from each join operator to
 * a short key, small state accessors, and a count header. The switch keeps no state of its own. It
 * draws its selection from the `operator` argument and reports a tap through `onSelect`. The card
 * passes its group and every callback unchanged to `CompactAdvancedGroupCardContent`.
 */
package com.velnoro.app.ui.shell.contextbar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.components.filters.AdvancedGroupOperator
import com.velnoro.p3.ui.designsystem.AppTheme
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.modifiers.tangleClick
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

@Composable
internal fun CompactGroupJoinSwitch(operator: AdvancedGroupOperator?, onSelect: (AdvancedGroupOperator) -> Unit) {
    val p1 = AppTheme.spacing
    val shape = RoundedCornerShape(50)
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = p1.space16),
        horizontalArrangement = Arrangement.spacedBy(p1.space12),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This divider and the one after the pill both take weight 1f, so they share the leftover
        // width equally and keep the pill centred.
        Box(Modifier.weight(1f).height(AppTheme.strokes.thin()).background(DesignColors.AccentTheme.AccentPrimary.instance.tone3))
        Row(
            modifier = Modifier.clip(shape).background(
                DesignColors.ContrastTheme.ContrastPrimary.instance.tone7,
            )
                .border(AppTheme.strokes.thin(), DesignColors.AccentTheme.AccentPrimary.instance.tone3, shape)
                .padding(p1.space2)
                .semantics { joinSwitchDescription() }
                .testTag("compact-advanced-filter-join"),
            horizontalArrangement = Arrangement.spacedBy(p1.space2),
            verticalAlignment = Alignment.Top,
        ) {
            // Selection is matched by equality with `operator`, so a null operator leaves every
            // segment unselected.
            operatorChoices.forEach { option ->
                val selected = option == operator
                Box(
                    modifier = Modifier.heightIn(40.dp).clip(shape)
                        .background(if (selected) DesignColors.AccentTheme.AccentPrimary.instance.tone3 else Color.Transparent)
                        .tangleClick(role = Role.Tab, action = { selectJoinOperator(selected, onSelect, option) })
                        .semantics { markSelected(selected) }
                        .padding(horizontal = p1.space16)
                        .testTag(CompactFilterTags.advancedJoinTestTag(option)),
                    contentAlignment = Alignment.Center,
                ) {
                    TangleText(
                        option.label,
                        style = if (selected) AppTheme.typography.selectedLabel else AppTheme.typography.label,
                        color = if (selected) DesignColors.LightTheme.LightPrimary.tone1 else DesignColors.DarkTheme.DarkPrimary.tone1,
                    )
                }
            }
        }
        Box(Modifier.weight(1f).height(AppTheme.strokes.thin()).background(DesignColors.AccentTheme.AccentPrimary.instance.tone3))
    }
}

@Composable
internal fun CompactAdvancedGroupCard(group: CompactAdvancedGroup, onOperatorChange: (AdvancedGroupOperator) -> Unit, onConditionChange: (String) -> Unit, onConditionRemove: (String) -> Unit, onRemove: (() -> Unit)?, onAddCondition: () -> Unit) {
    val p1 = AppTheme.spacing
    // The card's test tag is derived from the group id, so each group's card is tagged differently
    // as long as the ids differ.
    CompactAdvancedCard(CompactFilterTags.groupTestTag(group.id)) {
        CompactAdvancedGroupCardContent(group, onRemove, onOperatorChange, p1, onAddCondition, onConditionChange, onConditionRemove)
    }
}

/**
 * The `when` is used as the return value, so it must cover every operator; adding a new
 * `AdvancedGroupOperator` value stops this compiling until it is mapped here.
 */
fun operatorKey(operator: AdvancedGroupOperator): String {
    return when (operator) {
        AdvancedGroupOperator.AllTrue -> "all"
        AdvancedGroupOperator.AnyTrue -> "any"
        AdvancedGroupOperator.NoneTrue -> "none"
    }
}

private fun MutableState<Dp>.readDp(): Dp = value

/**
 * Writing `value` on a `MutableState` invalidates any composition that read it, so readers
 * recompose with the new size.
 */
private fun MutableState<Dp>.writeDp(size: Dp) {
    value = size
}

internal fun MutableState<String>.readString(): String = value

private fun MutableState<String>.writeString(text: String) {
    value = text
}

@Composable
private fun CompactFilterEditorCount(label: String, value: String) {
    // The count shows as the header subtitle under a fixed tag that tests can look up.
    CompactFilterSheetHeader(
        title = label,
        subtitle = value,
        subtitleTag = "compact-filter-editor-count",
    )
}

/**
 * `second` runs only after `first` returns normally; if `first` throws, `second` is skipped.
 */
internal fun invokeBoth(first: () -> Unit, second: () -> Unit) {
    first()
    second()
}
