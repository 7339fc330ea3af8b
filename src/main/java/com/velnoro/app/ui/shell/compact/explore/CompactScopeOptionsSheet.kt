/*
 * Builds a bottom sheet of sort choices for a compact list screen. The sheet is stacked in a fixed
 * order: a header with the title and shared list actions, an optional store demo block, the sort
 * option list, an optional download history link, and an ascending/descending toggle. It keeps no
 * state of its own. Every tap is forwarded to a caller lambda, and which rows appear is decided by
 * flags on the shared list model and by whether a store demo model is passed. onPrimary and
 * onSecondary each serve more than one row, so the caller receives the same callback from
 * different entry points.
 */
package com.velnoro.app.ui.shell.compact.explore

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleRadio
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.modifier.tangleClickable
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.player.ui.shell.compact.CompactSheetHeight
import com.velnoro.player.ui.shell.compact.CompactSheetScaffold
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListActionsUiModel
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListRowKind

/**
 * The caller owns both the selection and the sort direction: this composable reads
 * sharedList.defaultAscending and the items as given, and reports changes through onItemSelected
 * and onToggle. onQueryChange and onClear default to no-ops, so demo rows only do something when
 * the caller supplies them.
 */
@Composable
private fun CompactScopeOptionsSheet(
    title: String,
    subtitle: String,
    items: List<CompactSortOptionUiModel>,
    onDismiss: () -> Unit,
    onItemSelected: (CompactSortOptionUiModel) -> Unit,
    onToggle: (Boolean) -> Unit,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    sharedList: SharedListActionsUiModel,
    onSharingKind: (SharedListRowKind) -> Unit,
    // Null when there are no store demo rows to show.
    storeDemo: CompactStoreDemoUiModel? = null,
    onQueryChange: (String) -> Unit = {},
    onClear: () -> Unit = {},
) {
    // Spacing tokens are read once here and reused for the header padding, the divider padding and
    // the gaps in the option list below.
    val spacing = TangleDesignSystem.spacing
    // Content height lets the sheet size itself to its rows rather than to a fixed height. The
    // test tag names the whole sheet for UI tests.
    CompactSheetScaffold(
        onClose = onDismiss,
        modifier = Modifier.testTag("compact-context-bar-sort-sheet"),
        height = CompactSheetHeight.Content,
    ) {
                // Header: title and subtitle, with the shared list actions at the end.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = spacing.space16),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(spacing.space12),
                ) {
                    // Weight 1f gives the title column whatever space the action box leaves, so a
                    // long title shrinks instead of pushing the actions off the row.
                    Column(modifier = Modifier.weight(1f)) {
                        TangleText(
                            text = title,
                            style = TangleDesignSystem.typography.title(),
                            color = DesignColors.LightTheme.LightOnSurface.getTone1(),
                            fontWeight = FontWeight.Bold,
                        )
                        TangleText(
                            text = subtitle,
                            style = TangleDesignSystem.typography.body(),
                            color = DesignColors.LightTheme.LightOnSurfaceContainer.getTone1(),
                        )
                    }
                    // The tag wraps both branches, so tests find the actions whichever layout is
                    // shown.
                    Box(modifier = Modifier.testTag("compact-context-bar-shared-list-actions")) {
                        // There are two layouts: with search controls on, the box shows up to two
                        // navigating rows; otherwise it shows one non-navigating row labelled by
                        // sharedList.primaryAction.
                        if (sharedList.showsSearchControls) {
                            Column(horizontalAlignment = Alignment.Start) {
                                TangleText(
                                    text = "Toggle Advanced Filters:",
                                    style = TangleDesignSystem.typography.body(),
                                    color = DesignColors.LightTheme.LightPrimary.getTone4(),
                                )
                                // The label depends on whether an advanced filters hint is present.
                                CompactSheetActionRow(
                                    icon = AppIcons.filter(),
                                    label = if (sharedList.advancedFiltersHint != null) "Filters and Groups" else "Go To Filters and Groups",
                                    testTag = "compact-context-bar-filters-groups",
                                    onClick = onPrimary,
                                    navigates = true,
                                )
                                // The search controls row is shown only when there is no hint. For
                                // example, with a non-null hint the column holds just its caption
                                // and the "Filters and Groups" row.
                                if (sharedList.advancedFiltersHint == null) {
                                    TangleText(
                                        text = "Toggle Search Controls:",
                                        style = TangleDesignSystem.typography.body(),
                                        color = DesignColors.LightTheme.LightPrimary.getTone4(),
                                    )
                                    // This row calls onSecondary, the same callback as the
                                    // download history row further down, so the caller cannot tell
                                    // these two taps apart by callback alone.
                                    CompactSheetActionRow(
                                        icon = AppIcons.settings(),
                                        label = "Go To Search Controls",
                                        testTag = "compact-context-bar-search-controls",
                                        onClick = onSecondary,
                                        navigates = true,
                                    )
                                }
                            }
                        } else {
                            // This row calls the same onPrimary as the filters row above but
                            // passes navigates = false.
                            CompactSheetActionRow(
                                icon = AppIcons.filter(),
                                label = sharedList.primaryAction.label,
                                testTag = "compact-context-bar-shared-list-action",
                                onClick = onPrimary,
                                navigates = false,
                            )
                        }
                    }
                }

                // Inside this block storeDemo is smart-cast to non-null, so its options, isActive
                // and title are read directly.
                if (storeDemo != null) {
                    // Demo mode: one row per store to try, plus a way back to the user's own list.
                    HorizontalDivider(
                        modifier = Modifier.padding(vertical = spacing.space4),
                        color = DesignColors.LightTheme.LightSurface.getTone3(),
                    )
                    TangleText(
                        text = "Try it out with any of these:",
                        style = TangleDesignSystem.typography.body(),
                        color = DesignColors.LightTheme.LightPrimary.getTone4(),
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(horizontal = spacing.space16),
                    )
                    // Each row passes its own demoQuery to onQueryChange. With the default
                    // onQueryChange, tapping a demo row does nothing.
                    storeDemo.options.forEach { option ->
                        CompactStoreDemoRow(option = option, onClick = { onQueryChange(option.demoQuery) })
                    }
                    // The return row appears only while a demo is active, and its label embeds
                    // storeDemo.title; a title of "Albums" gives "Show My Albums Instead".
                    if (storeDemo.isActive) {
                        CompactSheetActionRow(
                            icon = AppIcons.shows(),
                            label = "Show My ${storeDemo.title} Instead",
                            testTag = "shows-demo-return-to-store",
                            onClick = onClear,
                            navigates = false,
                        )
                    }
                }

                // This divider is always drawn, even when there is no demo block, so the header
                // and the sort list are always separated.
                HorizontalDivider(
                    modifier = Modifier.padding(vertical = spacing.space4),
                    color = DesignColors.LightTheme.LightSurface.getTone3(),
                )

                // selectableGroup marks the options as one group for accessibility, so each row's
                // selected state is announced as one choice among several.
                Column(
                    modifier = Modifier.fillMaxWidth().selectableGroup(),
                    verticalArrangement = Arrangement.spacedBy(spacing.space10),
                ) {
                    // Options are shown in the order given, and a tap passes the tapped model back
                    // unchanged. An empty list leaves this group empty, but the other rows and the
                    // toggle still render.
                    items.forEach { option ->
                        sortOptionRow(option = option, onClick = { onItemSelected(option) })
                    }
                }

                // Download history entry, set apart from the sort options by a divider.
                if (sharedList.showsDownloadHistoryEntry) {
                    HorizontalDivider(
                        modifier = Modifier.padding(vertical = spacing.space4),
                        color = DesignColors.LightTheme.LightSurface.getTone3(),
                    )
                    // Like the filters and search controls rows, this row is marked as navigating.
                    CompactSheetActionRow(
                        icon = AppIcons.clock(),
                        label = "View Downloaded Songs / Albums",
                        testTag = "compact-context-bar-download-history",
                        onClick = onSecondary,
                        navigates = true,
                    )
                }

                // Sort direction toggle at the bottom; the caller owns its state.
                HorizontalDivider(
                    modifier = Modifier.padding(vertical = spacing.space4),
                    color = DesignColors.LightTheme.LightSurface.getTone3(),
                )
                // The leading side is selected when defaultAscending is true. onToggle(true) means
                // ascending and onToggle(false) means descending. Because the selected side comes
                // from sharedList rather than local state, a tap only shows as selected once the
                // caller updates that model.
                ThemeToggleRow(
                    leadingLabel = "3. (Ascending Order)",
                    trailingLabel = "4. (Descending Order)",
                    leadingSelected = sharedList.defaultAscending,
                    onSelectLeading = { onToggle(true) },
                    onSelectTrailing = { onToggle(false) },
                    leftTestTag = "compact-context-bar-direction-asc",
                    rightTestTag = "compact-context-bar-direction-desc",
                )
    }
}

