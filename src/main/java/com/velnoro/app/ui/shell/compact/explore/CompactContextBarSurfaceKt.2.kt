package com.velnoro.app.ui.shell.compact.explore

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleSegmentedControl
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.SpacingScale
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListActionRow
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListActionRowUiModel
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListActionsUiModel

@Composable
@Suppress("LongMethod", "LongParameterList")
private fun ColumnScope.renderScopeOptionsSheet(
    spacing: SpacingScale,
    metadataTitle: String,
    metadataSubtitle: String?,
    sharedListActions: SharedListActionsUiModel?,
    storeDemo: CompactStoreDemoUiModel?,
    sortOptions: List<CompactSortOptionUiModel>,
    onSelectTracks: (() -> Unit)?,
    onPrimaryAction: () -> Unit,
    onShowDetails: (() -> Unit)?,
    onPlaylistAction: (SharedListActionRowUiModel) -> Unit,
    onResetStoreDemo: () -> Unit,
    onStoreDemoSelected: (StoreDemoOption) -> Unit,
    onSortDirectionChanged: (Boolean) -> Unit,
    onSortItemSelected: (CompactSortOptionUiModel) -> Unit,
) {
    // weight with fill = false lets the sheet shrink to its content but never grow past the space
    // the parent column leaves. verticalScroll handles content taller than that space.
    Column(
        modifier =
        Modifier
            .weight(1f, fill = false)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = spacing.space16)
            .padding(bottom = spacing.space16),
    ) {
        // The title is clipped to one line with an ellipsis, so a long name cannot push the
        // actions down.
        TangleText(
            text = metadataTitle,
            typography =
                TangleDesignSystem.typography
                    .titleStyle(),
            color =
                DesignColors.Dark.Primary.shade1,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The subtitle line is left out entirely when there is no subtitle, so no blank row takes
        // up space.
        if (metadataSubtitle != null) {
            TangleText(
                text = metadataSubtitle,
                typography =
                    TangleDesignSystem.typography
                        .subtitleStyle(),
                color =
                    DesignColors.Dark.Primary.shade6,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Column(
            modifier =
            Modifier
                .padding(top = spacing.space16)
                .clip(
                    RoundedCornerShape(
                        TangleDesignSystem.radii.container,
                    ),
                ).background(DesignColors.Contrast.Primary.shade3),
        ) {
            // Each action row appears only when its callback is non-null. If both callbacks are
            // null, this rounded container is still drawn, but it is empty.
            if (onSelectTracks != null) {
                // A tap runs onPrimaryAction as well as onSelectTracks.
                SheetActionRow(
                    icon = AppIcons.checkSquare(),
                    label = "Select tracks",
                    testTag = "compact-context-bar-select-tracks",
                    onClick = { runBoth(onPrimaryAction, onSelectTracks) },
                )
            }
            // A tap runs onPrimaryAction as well as onShowDetails.
            if (onShowDetails != null) {
                SheetActionRow(
                    icon = AppIcons.info(),
                    label = "Show details",
                    testTag = "compact-context-bar-show-details",
                    onClick = { runBothInOrder(onPrimaryAction, onShowDetails) },
                )
            }
        }
        if (sharedListActions != null) {
            // The top rows come first, then renameLocked and then leave. Either of those two may
            // be null, and null entries are dropped, so between zero and two rows follow the top
            // rows.
            val rows =
                sharedListActions.topRows +
                    listOfNotNull(sharedListActions.renameLocked, sharedListActions.leave)
            Column(
                modifier =
                Modifier
                    .padding(top = spacing.space12)
                    .clip(
                        RoundedCornerShape(
                            TangleDesignSystem.radii.container,
                        ),
                    ).background(DesignColors.Contrast.Primary.shade3)
                    .padding(horizontal = spacing.space16),
            ) {
                // Each row's click runs onPrimaryAction and passes that row to onPlaylistAction,
                // so the handler knows which row was tapped.
                rows.forEach { row ->
                    SharedListActionRow(
                        row = row,
                        onClick = { runAndEmit(onPrimaryAction, onPlaylistAction, row) },
                    )
                }
            }
        }
        if (storeDemo != null) {
            TangleText(
                text = "Store demo · Buy on",
                modifier = Modifier.padding(top = spacing.space20, bottom = spacing.space8),
                typography = TangleDesignSystem.typography.labelStyle(),
                color = DesignColors.Dark.Primary.shade6,
            )
            // selectableGroup groups the store rows for accessibility as one set of choices.
            Column(
                modifier =
                Modifier
                    .clip(RoundedCornerShape(TangleDesignSystem.radii.container))
                    .background(DesignColors.Contrast.Primary.shade3)
                    .selectableGroup(),
            ) {
                storeDemo.stores.forEach { option ->
                    StoreDemoRow(
                        option = option,
                        onClick = {
                            emitStoreOption(onStoreDemoSelected, option)
                        },
                    )
                }
                // The reset row appears only after at least one demo purchase. Its label shows the
                // count, for example "Reset demo purchases (3)".
                if (storeDemo.purchaseCount > 0) {
                    SheetActionRow(
                        icon = AppIcons.arrowCounterClockwise(),
                        label = "Reset demo purchases (${storeDemo.purchaseCount})",
                        testTag = "compact-context-bar-store-demo-reset",
                        onClick = onResetStoreDemo,
                        showDivider = false,
                    )
                }
            }
        }
        TangleText(
            text = "Sort by",
            modifier = Modifier.padding(top = spacing.space20, bottom = spacing.space8),
            typography = TangleDesignSystem.typography.labelStyle(),
            color = DesignColors.Dark.Primary.shade6,
        )
        // The direction toggle follows the first option whose direction is not None. If every
        // option is None, no toggle is drawn and only the option list is shown.
        val activeOption = sortOptions.firstOrNull { it.direction != CompactSortDirection.None }
        if (activeOption != null) {
            // Toggle order: the option's preferred direction comes first
            val values =
                if (activeOption.isDescendingFirst) {
                    // A descending-first option lists false (descending) before true (ascending).
                    // For example, such an option shows its descending label on the left segment.
                    listOf(false, true)
                } else {
                    // Otherwise the toggle lists ascending (true) first, then descending (false).
                    listOf(true, false)
                }
            // Any direction other than Ascending selects the false (descending) segment, so the
            // control always has exactly one of its two values selected.
            val currentAscending = activeOption.direction == CompactSortDirection.Ascending
            TangleSegmentedControl(
                values = values,
                selectedValue = currentAscending,
                onValueChanged = onSortDirectionChanged,
                labelFor = { ascending -> activeOption.directionToggleLabel(ascending) },
                modifier = Modifier.padding(bottom = spacing.space8),
                testTagFor = { ascending -> sortDirectionTestTag(ascending) },
            )
        }
        // The sort options are always listed, whether or not a direction toggle is shown above
        // them.
        Column(
            modifier =
            Modifier
                .clip(RoundedCornerShape(TangleDesignSystem.radii.container))
                .background(DesignColors.Contrast.Primary.shade3)
                .selectableGroup(),
        ) {
            sortOptions.forEach { option ->
                SortOptionRow(
                    option = option,
                    onClick = { emitItem(onSortItemSelected, option) },
                )
            }
        }
    }
}
