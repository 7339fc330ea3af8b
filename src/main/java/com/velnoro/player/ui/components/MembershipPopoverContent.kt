/*
 * Renders a searchable popover of checkbox items with a row of filter chips, a scrollable result
 * list and a create row at the bottom. The caller owns the query text and the item list, and the
 * popover keeps only the selected chip as local state. Each recomposition narrows the items
 * through filterItems using that chip and the trimmed query. The create row hands the same chip
 * and trimmed query back through onCreate. The top-level helpers map a ListPresentationKind to its
 * filter set and decide which filters count as taggable, which sets the create row's label.
 */
package com.velnoro.player.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import com.velnoro.p3.ui.designsystem.components.TangleChip
import com.velnoro.p3.ui.designsystem.components.TangleChipSize
import com.velnoro.p3.ui.designsystem.components.TanglePopoverCheckboxItem
import com.velnoro.p3.ui.designsystem.components.TanglePopoverMenuItem
import com.velnoro.p3.ui.designsystem.components.TanglePopoverScrollArea
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSearch
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSection
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSurface
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.components.TangleTooltip
import com.velnoro.p3.ui.designsystem.components.TangleTooltipArea
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens
import com.velnoro.p3.ui.tags.ListPresentationKind

/**
 * Filters that match a list of the given kind; empty for no kind or any other kind.
 */
fun membershipFiltersFor(kind: ListPresentationKind?): Set<MembershipPopoverFilter> {
    return when (kind) {
        ListPresentationKind.Playlist -> setOf(MembershipPopoverFilter.Playlist)
        ListPresentationKind.Tag -> setOf(MembershipPopoverFilter.Tag)
        // A Liked list matches both the Tag and the Liked filter, so either chip can select it.
        ListPresentationKind.Liked -> setOf(MembershipPopoverFilter.Tag, MembershipPopoverFilter.Liked)
        ListPresentationKind.Wishlist -> setOf(MembershipPopoverFilter.Tag, MembershipPopoverFilter.Wishlist)
        else -> emptySet()
    }
}

/** [membershipFiltersFor] under the name the library's popover calls it by. */
fun filtersForKind(kind: ListPresentationKind?): Set<MembershipPopoverFilter> = membershipFiltersFor(kind)

/**
 * True for Tag, Liked and Wishlist, and false for All and Playlist; the create row uses this to
 * choose between "Create tag" and the caller's createLabel.
 */
fun isTaggableFilter(filter: MembershipPopoverFilter): Boolean =
    filter == MembershipPopoverFilter.Tag || filter == MembershipPopoverFilter.Liked || filter == MembershipPopoverFilter.Wishlist

/**
 * Wraps MembershipPopoverContent in a TanglePopoverSurface sized by minWidth, maxWidth and
 * maxHeight. listMaxHeight separately caps only the scrollable list inside it.
 */
@Composable
fun MembershipPopover(
    query: String,
    onQueryChange: (String) -> Unit,
    items: List<MembershipPopoverItem>,
    isLoading: Boolean,
    placeholder: String,
    listMaxHeight: Dp,
    onCreate: (MembershipPopoverFilter, String) -> Unit,
    createLabel: String = "Create playlist",
    searchTag: String = "membership-popover-search",
    itemTag: String = "membership-popover-item",
    createTag: String = "membership-popover-create",
    modifier: Modifier = Modifier,
    minWidth: Dp = SizeTokens.PopoverSizes.minWidth,
    maxWidth: Dp = SizeTokens.PopoverSizes.maxWidth,
    maxHeight: Dp = SizeTokens.PopoverSizes.maxHeight,
    initialFilter: MembershipPopoverFilter = MembershipPopoverFilter.All,
    testTag: String = "membership-popover",
) {
    // The surface arguments are positional, so their order must match TanglePopoverSurface's
    // parameter order. modifier goes to the surface here and is not passed on to the content.
    TanglePopoverSurface(modifier, minWidth, maxWidth, maxHeight, false, testTag) {
        MembershipPopoverContent(
            query = query,
            onQueryChange = onQueryChange,
            items = items,
            isLoading = isLoading,
            placeholder = placeholder,
            listMaxHeight = listMaxHeight,
            onCreate = onCreate,
            createLabel = createLabel,
            searchTag = searchTag,
            itemTag = itemTag,
            createTag = createTag,
            initialFilter = initialFilter,
        )
    }
}

/**
 * The library's form of the popover: [searchTag] and [createTag] are the search field's placeholder
 * and the create row's label, the test tags are [searchFieldTag], [createButtonTag] and [rootTag].
 */
@Composable
fun MembershipPopover(
    query: String,
    onQueryChange: (String) -> Unit,
    items: List<MembershipPopoverItem>,
    loading: Boolean,
    searchTag: String,
    maxHeight: Dp,
    onCreate: (MembershipPopoverFilter, String) -> Unit,
    createTag: String,
    searchFieldTag: String,
    itemTag: String,
    createButtonTag: String,
    minWidth: Dp,
    maxWidth: Dp,
    initialFilter: MembershipPopoverFilter,
    rootTag: String,
    modifier: Modifier = Modifier,
) = MembershipPopover(
    query = query, onQueryChange = onQueryChange, items = items, isLoading = loading, placeholder = searchTag,
    listMaxHeight = maxHeight, onCreate = onCreate, createLabel = createTag, searchTag = searchFieldTag,
    itemTag = itemTag, createTag = createButtonTag, modifier = modifier, minWidth = minWidth, maxWidth = maxWidth,
    maxHeight = maxHeight, initialFilter = initialFilter, testTag = rootTag,
)

/**
 * Only the chosen filter is held here; query, items, loading state and creation are all driven by
 * the caller through parameters and callbacks.
 */
@Composable
fun MembershipPopoverContent(
    query: String,
    onQueryChange: (String) -> Unit,
    items: List<MembershipPopoverItem>,
    isLoading: Boolean,
    placeholder: String,
    listMaxHeight: Dp,
    onCreate: (MembershipPopoverFilter, String) -> Unit,
    createLabel: String = "Create playlist",
    searchTag: String = "membership-popover-search",
    itemTag: String = "membership-popover-item",
    createTag: String = "membership-popover-create",
    initialFilter: MembershipPopoverFilter = MembershipPopoverFilter.All,
    modifier: Modifier = Modifier,
) {
    // The trimmed text drives filtering, the empty-state message and onCreate, while the search
    // field still shows the raw query. For example, "  rock " is handled as "rock" but is
    // displayed with its spaces.
    val trimmedQuery = query.trim()

    // Stroke width of the divider above the create row, in pixels.
    val strokePx = with(LocalDensity.current) { TangleDesignSystem.strokes.thin.toPx() }

    // Local filter state for the selected chip.
    var filter by remember(initialFilter) { mutableStateOf(initialFilter) }

    // Recomputed on every recomposition from the current chip and trimmed query rather than
    // remembered, so a new items list or query takes effect at once.
    val filteredItems = filterItems(items, filter, trimmedQuery)

    // The scroll area and create row below are emitted after this Column as its siblings, in the
    // caller's layout scope, so how they stack depends on the enclosing layout.
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // The caller's modifier applies to this inner header column, not to the whole content.
        Column(
            modifier = modifier.fillMaxWidth().padding(TangleDesignSystem.spacing.md),
            verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.md),
            horizontalAlignment = Alignment.Start,
        ) {
            // Bound to the untrimmed query so typing spaces is not fought by the field. autoFocus
            // puts the cursor here when the popover opens.
            TanglePopoverSearch(
                value = query,
                onValueChange = onQueryChange,
                placeholder = placeholder,
                autoFocus = true,
                testTag = searchTag,
            )
            // Filter chip row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // Each chip's click writes the local filter. The chip compares its own filter with
                // the current one to show the selected state, so exactly one chip is selected at a
                // time.
                MembershipPopoverFilterChip(
                    filter = MembershipPopoverFilter.All,
                    selected = filter,
                    onClick = { filter = MembershipPopoverFilter.All },
                    icon = AppIcons.equalizer(),
                    testTag = "membership-popover-filter-all",
                )
                MembershipPopoverFilterChip(
                    filter = MembershipPopoverFilter.Playlist,
                    selected = filter,
                    onClick = { filter = MembershipPopoverFilter.Playlist },
                    icon = AppIcons.playlist(),
                    testTag = "membership-popover-filter-playlist",
                )
                MembershipPopoverFilterChip(
                    filter = MembershipPopoverFilter.Tag,
                    selected = filter,
                    onClick = { filter = MembershipPopoverFilter.Tag },
                    icon = AppIcons.tag(),
                    testTag = "membership-popover-filter-tag",
                )
                MembershipPopoverFilterChip(
                    filter = MembershipPopoverFilter.Liked,
                    selected = filter,
                    onClick = { filter = MembershipPopoverFilter.Liked },
                    icon = AppIcons.heart(),
                    testTag = "membership-popover-filter-liked",
                )
                // The Wishlist chip is the last of the five chips, one for each filter that
                // filterLabel names.
                MembershipPopoverFilterChip(
                    filter = MembershipPopoverFilter.Wishlist,
                    selected = filter,
                    onClick = { filter = MembershipPopoverFilter.Wishlist },
                    icon = AppIcons.bookmarkSimple(),
                    testTag = "membership-popover-filter-wishlist",
                )
            }
        }
        // Separator below the search field and filter chips
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(TangleDesignSystem.strokes.thin)
                .background(DesignColors.Border.Subtle.dividerColor)
        )
    }
    // Only the result list scrolls; the header above and the create row below stay fixed.
    TanglePopoverScrollArea(maxHeight = listMaxHeight) {
        TanglePopoverSection(title = null) {
            // Branch order matters: while isLoading is true, "Loading…" replaces any items already
            // present, and the empty check runs only after loading ends.
            when {
                isLoading -> {
                    TangleText(
                        text = "Loading…",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(TangleDesignSystem.spacing.md),
                        style = TangleDesignSystem.typography.bodySmall,
                        color = DesignColors.Text.Secondary.mutedColor,
                    )
                }
                // The message uses the trimmed query, so a query of only spaces counts as no
                // search and shows "No lists".
                filteredItems.isEmpty() -> {
                    TangleText(
                        text = if (trimmedQuery.isBlank()) "No lists" else "No matches",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(TangleDesignSystem.spacing.md),
                        style = TangleDesignSystem.typography.bodySmall,
                        color = DesignColors.Text.Secondary.mutedColor,
                    )
                }
                else -> {
                    // Test tags are built from itemTag and item.key. For example, itemTag
                    // "membership-popover-item" and key "42" give "membership-popover-item-42" for
                    // the row and "membership-popover-item-checkbox-42" for its checkbox, so keys
                    // must differ for the tags to be unique.
                    filteredItems.forEach { item ->
                        val itemContent: @Composable () -> Unit = {
                            val sharedIcon = AppIcons.users()
                            TanglePopoverCheckboxItem(
                                label = item.label,
                                checked = item.checked,
                                onCheckedChange = item.onClick,
                                kind = item.source,
                                enabled = item.enabled,
                                indeterminate = item.indeterminate,
                                testTag = "$itemTag-${item.key}",
                                controlTestTag = "$itemTag-checkbox-${item.key}",
                                trailingIcon = if (item.shared) sharedIcon else null,
                                trailingContentDescription = if (item.shared) "Shared" else null,
                            )
                        }
                        // Items with a tooltip text explain it on hover.
                        if (!item.indeterminate && item.disabledTooltip != null) {
                            // The tooltip depends only on a non-null disabledTooltip and not on
                            // enabled. An indeterminate item never gets the tooltip, even when the
                            // text is set.
                            TangleTooltipArea(
                                tooltip = { TangleTooltip(text = item.disabledTooltip) },
                                content = itemContent,
                            )
                        } else {
                            // Items without tooltip text, and all indeterminate items, render the
                            // row directly with no hover wrapper.
                            itemContent()
                        }
                    }
                }
            }
        }
    }
    // Separator above the create row
    Box(
        modifier = Modifier.fillMaxWidth().drawBehind {
            // Centering the line at strokePx / 2 keeps the whole stroke inside the box's top edge.
            // For example, a 2 px stroke centred at y = 1 covers y 0 to 2 instead of spilling 1 px
            // above the box.
            drawLine(
                color = DesignColors.Border.Subtle.dividerColor,
                start = Offset(0f, strokePx / 2f),
                end = Offset(size.width, strokePx / 2f),
                strokeWidth = strokePx,
            )
        }
    ) {
        // The label follows the chip the user has selected, not initialFilter.
        TanglePopoverSection(title = null) {
            // All and Playlist fall back to createLabel; Tag, Liked and Wishlist always read
            // "Create tag".
            val label = if (isTaggableFilter(filter)) "Create tag" else createLabel
            // onCreate gets the current chip and the trimmed query, which may be empty when
            // nothing has been typed; the row itself does no validation.
            TanglePopoverMenuItem(
                label = label,
                onClick = { onCreate(filter, trimmedQuery) },
                icon = AppIcons.plus(),
                testTag = createTag,
            )
        }
    }
}

/**
 * Renders one extra-small chip with no close button. It is selected when its filter equals
 * selected, and the same label is reused as its content description.
 */
@Composable
private fun MembershipPopoverFilterChip(
    filter: MembershipPopoverFilter,
    selected: MembershipPopoverFilter,
    onClick: () -> Unit,
    icon: ImageVector,
    testTag: String,
) {
    TangleChip(
        label = filterLabel(filter),
        selected = filter == selected,
        onClick = onClick,
        size = TangleChipSize.ExtraSmall,
        leadingIcon = icon,
        showClose = false,
        contentDescription = filterLabel(filter),
        testTag = testTag,
    )
}

/**
 * The when is an expression with no else, so it covers every filter value, and a new value will
 * not compile until it gets a label here. Only Tag uses a plural label.
 */
private fun filterLabel(filter: MembershipPopoverFilter): String {
    return when (filter) {
        MembershipPopoverFilter.All -> "All"
        MembershipPopoverFilter.Playlist -> "Playlist"
        MembershipPopoverFilter.Tag -> "Tags"
        MembershipPopoverFilter.Liked -> "Liked"
        MembershipPopoverFilter.Wishlist -> "Wishlist"
    }
}
