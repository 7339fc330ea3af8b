/*
 * Draws the duplicate-resolution filter bar from caller-held data and holds no state itself. The
 * bar lays out three chips in the fixed order High, Medium, Low. Each chip works out its label,
 * checked look, enabled state and participation from its own count and the shared selected group.
 * Taps go back to the caller through onSelect or onClear.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleChip
import com.velnoro.p3.ui.designsystem.components.TangleChipParticipation
import com.velnoro.p3.ui.designsystem.components.TangleChipSize

/**
 * The Resolve Duplicates screen's filter bar: one chip per confidence group (high / medium /
 * low), each labelled with its match count. Tapping the selected chip clears the selection;
 * tapping any other chip selects its group. Empty groups are disabled and shown as excluded.
 */
@Composable
fun ResolveDuplicatesFilterBar(
    filterData: ResolveDuplicatesFilterBarData,
    onSelect: (ResolveDuplicatesConfidenceGroup) -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A FlowRow wraps the chips onto further lines when the width runs out, using the same
    // design-system gap between chips and between lines.
    FlowRow(
        modifier = modifier
            .fillMaxWidth()
            .testTag("resolve-duplicates-filter-bar"),
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space4),
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space4),
    ) {
        // Every chip gets the same selectedGroup, so at most one chip is checked because of a
        // selection.
        ResolveDuplicatesFilterChip(
            group = ResolveDuplicatesConfidenceGroup.High,
            label = "Likely duplicates",
            count = filterData.highConfidenceCount,
            selectedGroup = filterData.selectedGroup,
            onSelect = onSelect,
            onClear = onClear,
        )
        ResolveDuplicatesFilterChip(
            group = ResolveDuplicatesConfidenceGroup.Medium,
            label = "Possible duplicates",
            count = filterData.mediumConfidenceCount,
            selectedGroup = filterData.selectedGroup,
            onSelect = onSelect,
            onClear = onClear,
        )
        ResolveDuplicatesFilterChip(
            group = ResolveDuplicatesConfidenceGroup.Low,
            label = "Uncertain matches",
            count = filterData.lowConfidenceCount,
            selectedGroup = filterData.selectedGroup,
            onSelect = onSelect,
            onClear = onClear,
        )
    }
}

/**
 * Each chip turns its count and the current selection into display state and picks which callback
 * a tap fires.
 */
@Composable
private fun ResolveDuplicatesFilterChip(
    group: ResolveDuplicatesConfidenceGroup,
    label: String,
    count: Int,
    selectedGroup: ResolveDuplicatesConfidenceGroup?,
    onSelect: (ResolveDuplicatesConfidenceGroup) -> Unit,
    onClear: () -> Unit,
) {
    // A count of zero or below makes the chip unselectable.
    val isSelectable = count >= 1
    // An empty group is shown checked, but disabled and excluded.
    val isVisuallyChecked = selectedGroup == group || !isSelectable
    // With a count of 3, the label reads "Likely duplicates (3)". With a count of 0, it reads
    // "Likely duplicates", drawn checked and disabled.
    TangleChip(
        label = if (isSelectable) "$label ($count)" else label,
        selected = isVisuallyChecked,
        onClick = {
            if (selectedGroup == group) onClear() else onSelect(group)
        },
        enabled = isSelectable,
        size = TangleChipSize.Small,
        participation = if (isSelectable) {
            // Participation follows isSelectable exactly, so it always matches the enabled flag.
            TangleChipParticipation.Included
        } else {
            TangleChipParticipation.Excluded
        },
        testTag = "resolve-duplicates-filter-${group.name.lowercase()}",
    )
}
