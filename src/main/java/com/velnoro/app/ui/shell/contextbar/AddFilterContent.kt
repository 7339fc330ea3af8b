/*
 * Builds two pieces of the compact filter sheet: a searchable, grouped list of filter columns, and
 * the header bar of the advanced filter view. AddFilterContent has no search state of its own. The
 * text lives in the caller's MutableState and is read with readString and written back with
 * setSearchText. It only draws the matchingGroups it is given, and it reports a tapped column
 * through emitFilterChange to onColumnSelected. The caller must pass its ColumnScope, because the
 * list's weight modifier only exists inside a parent Column.
 */
package com.velnoro.app.ui.shell.contextbar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleListItem
import com.velnoro.p3.ui.designsystem.components.TangleListItemLeading
import com.velnoro.p3.ui.designsystem.components.TangleListItemTrailing
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSearch
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickableWithDescription
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.SpacingScale
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.components.filters.FilterColumn
import com.velnoro.p3.ui.components.filters.iconFor

/**
 * Draws the search field and then a scrollable list below it. The list height is capped by the
 * weight so that it scrolls instead of pushing the sheet taller.
 */
@Composable
internal fun AddFilterContent(
    spacing: SpacingScale,
    searchText: MutableState<String>,
    matchingGroups: List<CompactFilterFieldGroup>,
    onColumnSelected: (FilterColumn) -> Unit,
    columnScope: ColumnScope,
) {
    // The field shows this value, and each edit goes back into the same searchText state. The
    // caller therefore sees every keystroke, but this function does not filter anything itself.
    val query = searchText.readString()
    TanglePopoverSearch(
        value = query,
        onValueChange = { setSearchText(searchText, it) },
        placeholder = "Search fields",
        modifier = Modifier.padding(
            horizontal = spacing.space24,
            vertical = spacing.space4,
        ),
    )
    // Scrollable field list takes the remaining sheet height without forcing it
    Column(
        modifier = with(columnScope) { Modifier.fillMaxWidth().weight(1f, fill = false) }
            .verticalScroll(rememberScrollState())
            .padding(horizontal = spacing.space16, vertical = spacing.space8),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // On an empty list the forEach below adds nothing, so this message is the only list
        // content.
        if (matchingGroups.isEmpty()) {
            TangleText(
                text = "No fields match",
                modifier = Modifier.padding(spacing.space8),
                style = TangleDesignSystem.typography.bodyStyle,
                color = DesignColors.DarkTheme.DarkPrimary.instance.tone6,
            )
        }
        // Groups keep the order of matchingGroups, and each group's columns are listed right under
        // its label. The label carries heading semantics so accessibility services can jump from
        // group to group.
        matchingGroups.forEach { group ->
            TangleText(
                text = group.title,
                style = TangleDesignSystem.typography.labelStyle,
                color = DesignColors.DarkTheme.DarkPrimary.instance.tone6,
                modifier = Modifier
                    .padding(start = spacing.space8, top = spacing.space12, bottom = spacing.space4)
                    .semantics { heading() },
            )
            // Each row is at least 48dp tall to give a full touch target. Its icon and test tag
            // both come from column.id, so two columns with the same id would share a test tag. A
            // tap passes this exact column through emitFilterChange.
            group.columns.forEach { column ->
                TangleListItem(
                    title = columnDisplayName(column),
                    leading = TangleListItemLeading.Icon,
                    icon = iconFor(column.id),
                    trailing = TangleListItemTrailing.None,
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .testTag(CompactFilterTags.addFieldTestTag(column.id)),
                    onClick = { emitFilterChange(onColumnSelected, column) },
                )
            }
        }
    }
}

/**
 * Draws a fixed 56dp bar with a close button and a title, then a divider under the bar.
 */
@Composable
internal fun AdvancedFilterHeader(
    spacing: SpacingScale,
    onClose: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(start = spacing.space4, end = spacing.space8),
            horizontalArrangement = Arrangement.spacedBy(spacing.space8),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 48dp Box is the click target and holds the "Close" description. The icon inside
            // passes a null description so screen readers do not announce the button twice.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .tangleClickableWithDescription(
                        contentDescription = "Close",
                        onClick = onClose,
                    )
                    .semantics { contentDescription = "Close" }
                    .testTag("compact-advanced-filter-close"),
                contentAlignment = Alignment.Center,
            ) {
                TangleIcon(
                    icon = AppIcons.close(),
                    contentDescription = null,
                    size = TangleIconSize.Icon24,
                    tint = DesignColors.LightTheme.LightPrimary.instance.tone4,
                )
            }
            // weight(1f) lets the title take the width left over after the 48dp close box and the
            // space8 gap.
            TangleText(
                text = "Advanced filter",
                modifier = Modifier
                    .weight(1f)
                    .semantics { heading() },
                style = TangleDesignSystem.typography.titleStyle,
                color = DesignColors.DarkTheme.DarkPrimary.instance.tone1,
            )
        }
        // The divider sits outside the Row, so it spans the full width and is not part of the 56dp
        // bar height.
        CompactFilterSheetDivider()
    }
}
