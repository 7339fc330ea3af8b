/*
 * Renders a full-screen compact sheet that adds the current item to lists, tags and similar
 * collections, narrowed by a row of filter chips and a search box. AddToSheetHost keeps the
 * selected filter in local state and derives an immutable MembershipSheetUiModel through
 * buildSheetState. It hands that model to the stateless AddToSheet, which reports every gesture
 * back as an AddToSheetAction. The host routes those actions: filter changes stay local, while
 * search, creation and dismissal go to the caller's callbacks, and toggles run the matching item's
 * own onClick. The caller owns the query, so the search box only changes after onQueryChange feeds
 * a new query back in.
 */
package com.velnoro.player.ui.shell.compact

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag

import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleChip
import com.velnoro.p3.ui.designsystem.components.TanglePopoverCheckboxItem
import com.velnoro.p3.ui.designsystem.components.TanglePopoverMenuItem
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSearch
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.modifiers.minSize
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.player.ui.components.MembershipPopoverFilter
import com.velnoro.player.ui.components.MembershipPopoverItem
import com.velnoro.player.ui.components.filterItems
import com.velnoro.player.ui.components.isTaggableFilter

@Composable
fun AddToSheetHost(kind: MembershipPopoverFilter, items: List<MembershipPopoverItem>, query: String, loading: Boolean, onQueryChange: (String) -> Unit, onCreate: (MembershipPopoverFilter, String) -> Unit, onDismiss: () -> Unit) {
    val filter = kind
    val searchText = query
    val isLoading = loading
    // Keyed on the incoming filter, so a different kind from the caller resets the selection,
    // while a chip picked locally survives recomposition as long as kind stays the same.
    val state = remember(filter) { mutableStateOf(filter) }
    val getCurrentFilter = { state.value }
    val setCurrentFilter = { filter: MembershipPopoverFilter -> state.value = filter }

    // The model is rebuilt only when the items, the selected filter, the query or the loading flag
    // change by equality, so a new list with equal contents reuses the cached model.
    val sheetState = remember(items, getCurrentFilter(), searchText, isLoading) {
        buildSheetState(items = items, filter = getCurrentFilter(), searchText = searchText, isLoading = isLoading)
    }
    AddToSheet(
        state = sheetState,
        onAction = { action ->
            when (action) {
                is AddToSheetAction.SelectFilter -> setCurrentFilter(action.filter)
                is AddToSheetAction.Search -> onQueryChange(action.text)
                is AddToSheetAction.Toggle -> items.firstOrNull { it.key == action.key && it.enabled }?.let { it.onClick?.invoke() }
                // Uses the locally selected filter rather than the original kind, and trims the
                // query, so "  Road trip " is passed as "Road trip".
                AddToSheetAction.Create -> onCreate(getCurrentFilter(), searchText.trim())
                AddToSheetAction.Dismiss -> onDismiss()
            }
        },
    )
}

@Composable
fun AddToSheet(state: MembershipSheetUiModel, onAction: (AddToSheetAction) -> Unit, modifier: Modifier = Modifier) {
    val spacing = TangleDesignSystem.spacing
    CompactSheetScaffold(
        onClose = { onAction(AddToSheetAction.Dismiss) },
        height = CompactSheetHeight.FullScreen,
        modifier = modifier.testTag("compact-add-to-sheet"),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = spacing.space16).padding(bottom = spacing.space8),
            verticalArrangement = Arrangement.spacedBy(spacing.space12),
            horizontalAlignment = Alignment.Start,
        ) {
            TangleText(
                text = "Add to…",
                style = TangleDesignSystem.typography.title,
                color = DesignColors.DarkTheme.DarkPrimary.tone1,
            )
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(spacing.space8),
            ) {
                // Exactly one chip is marked selected, the one equal to state.filter, and chips
                // appear in the order of filterOptions.
                filterOptions.forEach { option ->
                    TangleChip(
                        label = filterLabel(option),
                        selected = option == state.filter,
                        leadingIcon = filterIcon(option),
                        showClose = false,
                        onClick = { onAction(AddToSheetAction.SelectFilter(option)) },
                        testTag = CompactAddToIds.keyForFilter(option),
                    )
                }
            }
            // Shows state.searchText and only emits Search while typing, so the text changes only
            // when a new model arrives.
            TanglePopoverSearch(
                value = state.searchText,
                onValueChange = { onAction(AddToSheetAction.Search(it)) },
                placeholder = state.searchPlaceholder,
                testTag = "compact-add-to-search",
            )
        }
        Column(
            modifier = Modifier.padding(horizontal = spacing.space8),
            verticalArrangement = Arrangement.Top,
        ) {
            TanglePopoverMenuItem(
                label = state.createLabel,
                onClick = { onAction(AddToSheetAction.Create) },
                icon = AppIcons.plus,
                modifier = Modifier.heightIn(min = minSize),
                testTag = "compact-add-to-create",
            )
        }
        // The non-filling weight lets the list grow into the space left by the header and create
        // row, but no taller than its content.
        LazyColumn(
            modifier = Modifier.weight(1f, fill = false).fillMaxWidth().padding(horizontal = spacing.space8),
        ) {
            // Loading takes priority over both rows and the empty message. buildSheetState clears
            // emptyText while loading, so the loading text is supplied here.
            val emptyText = if (state.isLoading) "Loading…" else state.emptyText
            if (emptyText != null) {
                item(key = "add-to-empty") {
                    TangleText(
                        text = emptyText,
                        style = TangleDesignSystem.typography.body,
                        color = DesignColors.DarkTheme.DarkPrimary.tone6,
                        modifier = Modifier.fillMaxWidth().padding(spacing.space8).testTag("compact-add-to-empty"),
                    )
                }
            } else {
                // Row keys serve as LazyColumn item keys, so they must be unique within the rows,
                // because duplicates are rejected.
                items(items = state.rows, key = { it.key }) { row ->
                    TanglePopoverCheckboxItem(
                        label = row.label,
                        checked = row.checked,
                        onCheckedChange = { onAction(AddToSheetAction.Toggle(row.key)) },
                        enabled = row.enabled,
                        indeterminate = row.indeterminate,
                        secondary = row.readOnlyReason,
                        trailingIcon = if (row.shared) AppIcons.users else null,
                        trailingContentDescription = if (row.shared) "Shared" else null,
                        modifier = Modifier.heightIn(min = minSize),
                        kind = row.source,
                        testTag = CompactAddToIds.keyForItem(row.key),
                    )
                }
            }
        }
    }
}

fun buildSheetState(items: List<MembershipPopoverItem>, filter: MembershipPopoverFilter, searchText: String, isLoading: Boolean): MembershipSheetUiModel {
    // filterItems applies the filter and the query before mapping. Enabled rows get no reason. A
    // disabled row keeps any tooltip other than exactly "Read only"; otherwise, including a null
    // tooltip, it falls back to readOnlySubtitle.
    val rows = filterItems(items, filter, searchText).map { item ->
        MembershipSheetRowUiModel(
            key = item.key,
            label = item.label,
            source = item.source,
            shared = item.shared,
            checked = item.checked,
            indeterminate = item.indeterminate,
            enabled = item.enabled,
            // A generic "Read only" tooltip is replaced by the subtitle naming the sync source.
            readOnlyReason = if (item.enabled) null else item.disabledTooltip?.takeIf { it != "Read only" } ?: readOnlySubtitle(item.sourceName),
        )
    }
    // A message appears only when not loading and no rows survive. A whitespace-only query counts
    // as blank, so "  " with the Tag filter yields "No tags" rather than "No matches".
    val emptyText = if (isLoading || rows.isNotEmpty()) null else when {
        searchText.isNotBlank() -> "No matches"
        else -> when (filter) {
            MembershipPopoverFilter.All -> "No lists"
            MembershipPopoverFilter.Playlist -> "No playlists"
            MembershipPopoverFilter.Tag -> "No tags"
            MembershipPopoverFilter.Liked -> "No liked lists"
            MembershipPopoverFilter.Wishlist -> "No wishlists"
        }
    }
    // The create label and the placeholder are derived from the same filter: taggable filters give
    // "New tag" and "Search tags", All gives "New list" and "Search lists", and anything else is
    // treated as playlists.
    return MembershipSheetUiModel(
        filter = filter,
        searchText = searchText,
        rows = rows,
        isLoading = isLoading,
        emptyText = emptyText,
        createLabel = when {
            isTaggableFilter(filter) -> "New tag"
            filter == MembershipPopoverFilter.All -> "New list"
            else -> "New playlist"
        },
        searchPlaceholder = when {
            filter == MembershipPopoverFilter.All -> "Search lists"
            isTaggableFilter(filter) -> "Search tags"
            else -> "Search playlists"
        },
    )
}

/**
 * A blank name, whether empty or only spaces, gives plain "Read only"; "Cloud" gives "Read only ·
 * synced from Cloud".
 */
fun readOnlySubtitle(sourceName: String): String = if (sourceName.isBlank()) {
    "Read only"
} else {
    "Read only · synced from $sourceName"
}

/**
 * This when has no else branch, so adding a filter value forces a label to be chosen here.
 */
private fun filterLabel(value: MembershipPopoverFilter): String = when (value) {
    MembershipPopoverFilter.All -> "All"
    MembershipPopoverFilter.Playlist -> "Playlists"
    MembershipPopoverFilter.Tag -> "Tags"
    MembershipPopoverFilter.Liked -> "Liked"
    MembershipPopoverFilter.Wishlist -> "Wishlist"
}

/**
 * This mapping is exhaustive in the same way as the labels, so every chip in filterOptions always
 * gets an icon.
 */
private fun filterIcon(value: MembershipPopoverFilter): ImageVector = when (value) {
    MembershipPopoverFilter.All -> AppIcons.squaresFour
    MembershipPopoverFilter.Playlist -> AppIcons.playlist
    MembershipPopoverFilter.Tag -> AppIcons.tag
    MembershipPopoverFilter.Liked -> AppIcons.heart
    MembershipPopoverFilter.Wishlist -> AppIcons.bookmarkSimple
}

/**
 * Sets the left-to-right order of the scrollable chip row; a filter missing from this list would
 * have no chip.
 */
private val filterOptions = listOf(
    MembershipPopoverFilter.All,
    MembershipPopoverFilter.Playlist,
    MembershipPopoverFilter.Tag,
    MembershipPopoverFilter.Liked,
    MembershipPopoverFilter.Wishlist,
)
