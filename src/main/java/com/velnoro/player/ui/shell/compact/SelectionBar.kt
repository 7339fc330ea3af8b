/*
 * Builds and renders the compact selection-mode UI. buildSelectionBarState turns a context and
 * selection counts into an immutable state whose labelled entries are split between a primary row
 * and an overflow list. CompactSelectionHeader and SelectionBar only read that state and report
 * taps upward through a single onAction callback as SelectionBarAction values. SelectionBar keeps
 * one piece of local state, whether the overflow sheet is open, and handles the More entry itself
 * to open the sheet rather than forwarding it. Test tags for each entry come from
 * SelectionBarTestTags, so header, bar buttons and sheet rows can be found in UI tests.
 */
package com.velnoro.player.ui.shell.compact

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.velnoro.p3.ui.designsystem.AppTheme
import com.velnoro.p3.ui.designsystem.modifiers.compactHitArea
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.modifiers.tangleIconClickable
import com.velnoro.p3.ui.designsystem.tokens.BorderWidths
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.components.Checkbox
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleListItem
import com.velnoro.p3.ui.designsystem.components.TangleListItemLeading
import com.velnoro.p3.ui.designsystem.components.TangleListItemTrailing
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.components.bottomNavBackgroundColor
import com.velnoro.p3.ui.designsystem.components.dividerColor
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize

/**
 * Pure function; the order in which entries are added is the order they render. Example: context
 * List, selectedCount 3 and mergeableCount defaulting to 3 give primary Playlist, Tag, Merge,
 * Hide, More, all enabled, and overflow Copy, Remove. With selectedCount 0 the default
 * mergeableCount is also 0, so Merge is absent and every other entry is disabled.
 */
fun buildSelectionBarState(
    context: SelectionBarContext,
    selectedCount: Int,
    mergeableCount: Int = selectedCount,
): SelectionBarState {
    // One flag gates every entry except Merge; zero selected rows still yields a full bar, just
    // with disabled entries.
    val enabled = selectedCount > 0
    val primary = buildList {
        add(SelectionBarEntry(SelectionBarItem.Playlist, "Playlist", enabled))
        add(SelectionBarEntry(SelectionBarItem.Tag, "Tag", enabled))
        // Merge shows only once at least two selected rows are mergeable,
        // and is always enabled when shown.
        if (mergeableCount >= 2) {
            add(SelectionBarEntry(SelectionBarItem.Merge, "Merge", enabled = true))
        }
        // Hide is left out in the Hidden context, where the overflow offers Unhide instead, so the
        // two never appear together.
        if (context != SelectionBarContext.Hidden) {
            add(SelectionBarEntry(SelectionBarItem.Hide, "Hide", enabled))
        }
        // More is added last so it always sits at the trailing end of the row; SelectionBar opens
        // the sheet for it instead of reporting a click.
        add(SelectionBarEntry(SelectionBarItem.More, "More", enabled))
    }
    val more = buildList {
        add(SelectionBarEntry(
            SelectionBarItem.CopyArtistAndTrack,
            "Copy artist & track name",
            enabled,
        ))
        // Exhaustive over the context: List and Hidden each add one extra overflow entry, and
        // Library adds none, leaving only the copy entry.
        when (context) {
            SelectionBarContext.List -> add(
                SelectionBarEntry(SelectionBarItem.Remove, "Remove from list", enabled),
            )
            SelectionBarContext.Hidden -> add(
                SelectionBarEntry(SelectionBarItem.Unhide, "Unhide", enabled),
            )
            SelectionBarContext.Library -> {}
        }
    }
    // The label is built once here, so the header and the sheet title always show the same text,
    // e.g. "3 selected"; a count of 0 yields "0 selected".
    return SelectionBarState(
        context = context,
        selectedCount = selectedCount,
        label = "$selectedCount selected",
        primaryItems = primary,
        moreItems = more,
    )
}

/**
 * Compact selection header: a close icon on the left that exits selection,
 * the "N selected" label, and a "Select all" action on the right.
 */
@Composable
fun CompactSelectionHeader(
    state: SelectionBarState,
    onAction: (SelectionBarAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The row holds the close icon, then the label, then Select all. The label's weight(1f) takes
    // the leftover width, so a long label ellipsizes instead of pushing Select all off screen.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .testTag("compact-selection-header"),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Leading close icon; exits selection mode.
        Box(
            modifier = Modifier
                .testTag("compact-selection-exit")
                .tangleIconClickable(onClick = {
                    onAction(SelectionBarAction.Exit)
                })
                .compactHitArea()
                .semantics { role = Role.Button },
            contentAlignment = Alignment.Center,
        ) {
            // The inner fixed 24dp box keeps the icon's footprint constant, while the outer box
            // carries the click, hit-area and button-role modifiers.
            Box(
                modifier = Modifier.size(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                TangleIcon(
                    icon = AppIcons.close(),
                    contentDescription = "Stop selecting",
                    size = TangleIconSize.Icon24,
                    tint = DesignColors.LightTheme.LightPrimary.tone4,
                )
            }
        }
        // Selected-count label.
        TangleText(
            text = state.label,
            style = AppTheme.typography.title,
            color = DesignColors.DarkTheme.DarkPrimary.tone1,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .weight(1f)
                .testTag("compact-selection-count"),
        )
        // Trailing "Select all" text action.
        TangleText(
            text = "Select all",
            style = AppTheme.typography.label,
            color = DesignColors.DarkTheme.DarkSecondary.tone3,
            maxLines = 1,
            modifier = Modifier
                .testTag("compact-selection-select-all")
                .tangleClickable(onClick = {
                    onAction(SelectionBarAction.SelectAll)
                })
                .compactHitArea()
                .semantics { role = Role.Button },
        )
    }
}

/**
 * Two-tier selection bar for compact layouts.
 * Primary actions displayed as equal-weight icon+label buttons; overflow in a bottom sheet.
 */
@Composable
fun SelectionBar(
    state: SelectionBarState,
    onAction: (SelectionBarAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Sheet visibility lives only in this composition. It survives recomposition but starts closed
    // again if SelectionBar leaves and re-enters composition, and callers cannot open or close it.
    var moreSheetOpen by androidx.compose.runtime.remember {
        androidx.compose.runtime.mutableStateOf(false)
    }
    // The colour is captured once per composition, so the draw lambda below uses a plain value.
    val lineColor = dividerColor

    // Modifier order matters here. The background and the divider line drawn at y = 0 cover the
    // whole bar, including the navigation-bar inset. Only after the inset padding is the inner
    // padding applied, so the buttons sit above the system bar.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(bottomNavBackgroundColor)
            .drawBehind { drawLine(lineColor, Offset.Zero, Offset(size.width, 0f), strokeWidth = BorderWidths.thin.toPx()) }
            .windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Bottom))
            .padding(horizontal = AppTheme.spacing.md, vertical = AppTheme.spacing.sm)
            .testTag("compact-selection-bar"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each primary entry gets an equal weight, so the row is split evenly. Three to five
        // entries are possible: a Hidden context without Merge gives three, and List with Merge
        // gives five, each taking a fifth of the padded width.
        state.primaryItems.forEach { action ->
            SelectionBarButton(
                action = action,
                onClick = {
                    if (action.item == SelectionBarItem.More) moreSheetOpen = true
                    else onAction(SelectionBarAction.ItemClicked(action.item))
                },
                modifier = Modifier.weight(1f),
            )
        }
    }

    // The sheet is composed only while the flag is true; its onClose resets the flag, which
    // removes it.
    if (moreSheetOpen) {
        CompactSheetScaffold(
            onClose = { moreSheetOpen = false },
            modifier = Modifier.testTag("compact-selection-more-sheet"),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = AppTheme.spacing.xl)
                    .padding(bottom = AppTheme.spacing.xl),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                TangleText(
                    text = state.label,
                    style = AppTheme.typography.title,
                    color = DesignColors.DarkTheme.DarkPrimary.tone1,
                    modifier = Modifier.padding(
                        start = AppTheme.spacing.md,
                        bottom = AppTheme.spacing.md,
                    ),
                )
                // Only Remove is marked destructive. Disabled entries pass a null onClick rather
                // than a no-op lambda. Enabled ones first clear the sheet flag and then forward
                // the item, so the sheet is already closing when the caller handles the action.
                state.moreItems.forEach { action ->
                    TangleListItem(
                        title = action.label,
                        leading = TangleListItemLeading.Icon,
                        icon = action.item.icon(),
                        trailing = TangleListItemTrailing.None,
                        destructive = action.item == SelectionBarItem.Remove,
                        onClick = if (action.enabled) {
                            {
                                moreSheetOpen = false
                                onAction(SelectionBarAction.ItemClicked(action.item))
                            }
                        } else null,
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .testTag(SelectionBarTestTags.tagFor(action.item)),
                    )
                }
            }
        }
    }
}

/**
 * Renders one primary entry as an icon above a caption. A disabled entry gets no click modifier at
 * all, a disabled semantics flag and 40% alpha, so it neither responds to taps nor looks
 * actionable.
 */
@Composable
private fun SelectionBarButton(
    action: SelectionBarEntry,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .heightIn(min = 56.dp)
            .testTag(SelectionBarTestTags.tagFor(action.item))
            .then(
                if (action.enabled) Modifier.tangleIconClickable(onClick = onClick)
                else Modifier,
            )
            .semantics {
                role = Role.Button
                // Marking the node disabled lets accessibility services announce the state, since
                // a disabled entry has no clickable modifier to carry it.
                if (!action.enabled) disabled()
            }
            .alpha(if (action.enabled) 1f else 0.4f),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.xsmall, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Same destructive rule as the sheet rows: only Remove switches the icon tint and caption
        // colour to the alternate tones.
        val isDestructive = action.item == SelectionBarItem.Remove
        // The icon has no content description because the caption beneath names the action, and
        // the Column's button role makes the whole entry one control.
        TangleIcon(
            icon = action.item.icon(),
            contentDescription = null,
            size = TangleIconSize.Icon20,
            tint = if (isDestructive) DesignColors.LightTheme.LightSurface.tone1
                   else DesignColors.LightTheme.LightPrimary.tone4,
        )
        TangleText(
            text = action.label,
            style = AppTheme.typography.caption,
            color = if (isDestructive) DesignColors.DarkTheme.DarkTertiary.tone3
                    else DesignColors.DarkTheme.DarkPrimary.tone4,
            maxLines = 1,
        )
    }
}

/**
 * Maps every item to its icon. Because the when has no else branch, adding a SelectionBarItem
 * stops compilation until an icon is chosen here.
 */
private fun SelectionBarItem.icon(): ImageVector = when (this) {
    SelectionBarItem.Playlist -> AppIcons.playlist()
    SelectionBarItem.Tag -> AppIcons.tag()
    SelectionBarItem.Merge -> AppIcons.arrowsMerge()
    SelectionBarItem.Hide -> AppIcons.eyeSlash()
    SelectionBarItem.More -> AppIcons.dotsThree()
    SelectionBarItem.CopyArtistAndTrack -> AppIcons.copy()
    SelectionBarItem.Remove -> AppIcons.minusCircle()
    SelectionBarItem.Unhide -> AppIcons.eye()
}

/**
 * Leading checkbox for a compact selection-mode row; a thin wrapper over [Checkbox].
 */
@Composable
fun CompactSelectionCheck(checked: Boolean, modifier: Modifier = Modifier) {
    // With onCheckedChange null, the checkbox only reflects the checked value and reports no taps
    // of its own.
    Checkbox(checked = checked, onCheckedChange = null, modifier = modifier)
}
