/*
 * Shows the library's list-membership chooser for one or more selected tracks. It is a bottom
 * sheet in compact shell chrome and a focusable popup otherwise. The composable works out bulk
 * state from the popover's selection mode. It builds one item per visible library list from the
 * tag-menu UI state and routes toggles either to a caller-supplied callback or to the controller.
 * Rows come from visibleTags, become LibraryTagRow values with checked, indeterminate and toggle
 * permission, and are then mapped to MembershipPopoverItem. Search text, loading state and list
 * creation pass straight through to whichever host is shown.
 */
package com.velnoro.p3.ui.shell.library

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.Track2
import com.velnoro.app.ui.shell.library.LibraryMembershipKind
import com.velnoro.app.ui.shell.library.LibraryMembershipPopoverState
import com.velnoro.app.ui.shell.library.kind
import com.velnoro.app.ui.shell.library.popupPositionProvider
import com.velnoro.player.ui.components.MembershipPopover
import com.velnoro.player.ui.components.MembershipPopoverFilter
import com.velnoro.player.ui.components.MembershipPopoverItem
import com.velnoro.player.ui.components.filtersForKind
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens
import com.velnoro.p3.ui.menus.tagmenu.TagMenuController
import com.velnoro.p3.ui.menus.tagmenu.TagMenuSelection
import com.velnoro.p3.ui.menus.tagmenu.TagMenuUiState
import com.velnoro.p3.ui.menus.tagmenu.sortTags
import com.velnoro.player.ui.shell.compact.AddToSheetHost
import com.velnoro.app.ui.shell.dialogs.CreateListAssignmentContext
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.app.ui.shell.settings.tagDisplayName
import com.velnoro.playlist.ui.shell.sharedplaylist.memberNamesLocal
import com.velnoro.p3.ui.tags.canModifyTracks
import com.velnoro.p3.ui.tags.isLibraryListNotFolder
import com.velnoro.p3.ui.tags.readOnlyReason
import com.velnoro.p3.ui.tags.tagPresentationKind

/**
 * The when has no else branch, so it must cover every kind, and a new kind needs a mapping here.
 */
internal fun LibraryMembershipKind.toPopoverFilter(): MembershipPopoverFilter = when (this) {
    LibraryMembershipKind.Playlists -> MembershipPopoverFilter.Playlist
    LibraryMembershipKind.Tags -> MembershipPopoverFilter.Tag
    LibraryMembershipKind.All -> MembershipPopoverFilter.All
}

/**
 * A single selection becomes a one-element id list, and a bulk selection is copied into a list.
 * The selection itself is passed along with the ids.
 */
fun TagMenuSelection.toCreateListAssignmentContext(): CreateListAssignmentContext {
    val trackIds = when (this) {
        is TagMenuSelection.SingleSelection -> listOf(trackId)
        is TagMenuSelection.BulkSelection -> trackIds.toList()
    }
    return CreateListAssignmentContext(trackIds, this)
}

@Composable
internal fun LibraryMembershipPopover(
    popover: LibraryMembershipPopoverState,
    uiState: TagMenuUiState,
    controller: TagMenuController,
    onDismiss: () -> Unit,
    onCreate: (MembershipPopoverFilter, String) -> Unit,
    onTagSelected: ((Tag) -> Unit)? = null,
) {
    // Bulk only counts when more than one track is selected. A BulkSelection of one track gives
    // isBulkActive false, so no row can be indeterminate.
    val bulkMode = popover.mode as? TagMenuSelection.BulkSelection
    val isBulkActive = bulkMode != null && bulkMode.trackIds.size > 1
    val memberNames by memberNamesLocal.current
    // A supplied onTagSelected replaces the controller entirely. Otherwise the toggle goes to the
    // controller with the popover's current mode, so it applies to the whole selection.
    val toggleTag: (Tag) -> Unit = onTagSelected ?: { tag ->
        controller.toggleTag(popover.mode, tag)
    }
    // This matches by display name against memberNames from the composition local. It is separate
    // from row.checked, which comes from hasCurrentTag.
    val isTagSelected: (Tag) -> Boolean = { tag -> memberNames.contains(tagDisplayName(tag)) }
    val items = uiState.toMembershipItems(popover.activeTracks, isBulkActive, toggleTag, isTagSelected)
    // Compact chrome uses a sheet host, so no anchor position or centering is used on that path.
    if (LocalShellChrome.current == ShellChrome.Compact) {
        AddToSheetHost(
            kind = popover.kind.toPopoverFilter(),
            items = items,
            query = uiState.searchText,
            loading = uiState.isLoading,
            onQueryChange = controller::setSearchQuery,
            onCreate = onCreate,
            onDismiss = onDismiss,
        )
    } else {
        // Keyed on anchor position and centering, so the provider is rebuilt only when one of them
        // changes, not when items or the query recompose.
        val positionProvider = remember(popover.positionInWindow, popover.centered) {
            if (popover.centered) {
                centeredPositionProvider()
            } else {
                popupPositionProvider(popover.positionInWindow)
            }
        }
        Popup(
            popupPositionProvider = positionProvider,
            onDismissRequest = onDismiss,
            properties = PopupProperties(focusable = true),
        ) {
            MembershipPopover(
                query = uiState.searchText,
                onQueryChange = controller::setSearchQuery,
                items = items,
                loading = uiState.isLoading,
                searchTag = "Search lists",
                maxHeight = SizeTokens.ImageSizes.size480 - TangleDesignSystem.spacing.topInset - TangleDesignSystem.spacing.bottomInset,
                onCreate = onCreate,
                createTag = "Create playlist",
                searchFieldTag = "library-membership-search",
                itemTag = "library-membership-item",
                createButtonTag = "library-membership-create-playlist",
                minWidth = SizeTokens.ImageSizes.size200,
                maxWidth = SizeTokens.ImageSizes.size340,
                initialFilter = popover.kind.toPopoverFilter(),
                rootTag = "library-membership-popover",
            )
        }
    }
}

/**
 * Row keys use associationKey, the same key the indeterminate check matches on each track's tags.
 */
fun TagMenuUiState.toMembershipItems(
    activeTracks: List<Track2>,
    isBulkActive: Boolean,
    onToggle: (Tag) -> Unit,
    isMembershipChecked: (Tag) -> Boolean,
): List<MembershipPopoverItem> =
    toTagRows(activeTracks, isBulkActive).map { row ->
        MembershipPopoverItem(
            key = row.tag.associationKey,
            label = row.tag.tagLabel(),
            kind = row.tag.source.source.kind(),
            subtitle = row.tag.source.source.displayName,
            filters = filtersForKind(row.tag.tagPresentationKind()),
            checked = row.checked,
            indeterminate = row.indeterminate,
            enabled = row.canToggle,
            disabledReason = row.tag.readOnlyReason(row.checked),
            membershipChecked = isMembershipChecked(row.tag),
            onToggle = { onToggle(row.tag) },
        )
    }

/**
 * OpenSubsonic lists get their source's display name after a middle dot, e.g. "Rock · Home". Other
 * sources show the bare name.
 */
private fun Tag.tagLabel(): String =
    if (source.source is Source.OpenSubsonic) "$name \u00b7 ${source.source.displayName}" else name

// A tag is indeterminate when, in bulk mode, only some of the active tracks carry it.
private fun TagMenuUiState.toTagRows(activeTracks: List<Track2>, isBulki: Boolean): List<LibraryTagRow> =
    visibleTags().map { tag ->
        val checked = hasCurrentTag(tag)
        // Checked wins: a checked row is never indeterminate. For example, with three tracks where
        // only one carries the tag and hasCurrentTag is false, the row is indeterminate. Outside
        // bulk mode it is always false.
        val indeterminate = !checked && isBulki && activeTracks.any { track -> track.tags.any { it.associationKey == tag.associationKey } }
        // The checked state is passed to canModifyTracks, so permission can differ between adding
        // and removing.
        LibraryTagRow(tag, checked, indeterminate, tag.canModifyTracks(checked))
    }

/**
 * Only library lists that are not folders are offered. sortTags also receives the full tag list
 * and hasEffectiveTag alongside them.
 */
fun TagMenuUiState.visibleTags(): List<Tag> = sortTags(
    allTags.filter(Tag::isLibraryListNotFolder),
    allTags,
    this::hasEffectiveTag,
)

/**
 * Centers the popup in the window and ignores anchorBounds. coerceAtLeast(0) pins an oversized
 * popup to the top or left edge: a window 800 wide and a popup 1000 wide give (800 − 1000) / 2 =
 * −100, clamped to 0.
 */
private fun centeredPositionProvider(): PopupPositionProvider = object : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset = IntOffset(
        x = ((windowSize.width - popupContentSize.width) / 2).coerceAtLeast(0),
        y = ((windowSize.height - popupContentSize.height) / 2).coerceAtLeast(0),
    )
}

/** A list's row in the popover: whether the tracks are in it (all, or some of several), and whether that can change. */
private data class LibraryTagRow(val tag: Tag, val checked: Boolean, val indeterminate: Boolean, val canToggle: Boolean)
