/*
 * Renders a compact source page from a CompactSourcePageUiModel and keeps four pieces of local UI
 * state: the search text, the row picked for the options sheet, and open flags for the inspector
 * and rename sheets. The search text chooses between page.rows and a filtered page.searchableRows,
 * and that list feeds the LazyColumn. Taps, long-presses and sheet choices either change this
 * local state or are forwarded to onAction as a CompactLibraryAction; the page never edits the
 * model itself. The rename sheet is opened from the inspector sheet, and the row options sheet
 * shows whenever selectedSource is non-null.
 */
package com.velnoro.p3.ui.shell.compact.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.player.ui.shell.compact.CompactPlatformLargeTitle
import com.velnoro.player.ui.shell.compact.CompactDestination
import com.velnoro.player.ui.shell.compact.CompactCollapsingPage
import com.velnoro.player.ui.shell.compact.CompactPlatformTopBar
import com.velnoro.player.ui.shell.compact.rememberCompactCollapsingHeaderState
import com.velnoro.p3.ui.shell.compact.refresh.CompactPullRefreshSlot
import com.velnoro.p3.ui.shell.compact.refresh.compactRefreshScroll
import com.velnoro.ui.shell.compact.select.CompactListDetails
import com.velnoro.ui.shell.compact.select.CompactListInspectorAction
import com.velnoro.ui.shell.compact.select.InspectorRow
import com.velnoro.ui.shell.compact.select.CompactListInspectorSheet
import com.velnoro.ui.shell.compact.select.CompactRenameSheet
import com.velnoro.ui.shell.compact.select.CompactSelectAction
import com.velnoro.ui.shell.compact.select.LocalCompactListDetailsProvider
import com.velnoro.app.ui.shell.contextbar.ContextBarSearchField
import com.velnoro.app.ui.shell.compact.library.CompactLibraryAction
import com.velnoro.app.ui.shell.compact.library.CompactLibraryIconButton
import com.velnoro.app.ui.shell.compact.library.CompactLibraryLeading
import com.velnoro.app.ui.shell.compact.library.CompactLibraryRow
import com.velnoro.app.ui.shell.compact.library.CompactLibraryRowInspectorSheet
import com.velnoro.app.ui.shell.compact.library.CompactLibraryRowTags
import com.velnoro.app.ui.shell.compact.library.CompactLibraryRowUiModel
import com.velnoro.app.ui.shell.compact.library.CompactSectionHeader
import com.velnoro.app.ui.shell.compact.library.CompactSourcePageUiModel
import com.velnoro.app.ui.shell.compact.library.LibraryColors
import com.velnoro.app.ui.shell.compact.library.LibraryIcons
import com.velnoro.app.ui.shell.compact.library.filterLibraryRows
import com.velnoro.p3.ui.designsystem.tokens.DesignSystemColorTokens

/**
 * Source page at compact scale: a collapsing title with a search field, the source's
 * rows in a refreshable list, and the inspector, rename and row options sheets.
 */
@Composable
fun CompactSourcePage(
    page: CompactSourcePageUiModel,
    query: String,
    onBack: () -> Unit,
    onAction: (CompactLibraryAction) -> Unit,
    modifier: Modifier = Modifier,
    scrollAnchor: Int = 0,
    bottomInset: Dp = 0.dp,
) {
    // Only the search text uses rememberSaveable, so it survives recreation; the selected row and
    // the sheet flags use plain remember and are lost then.
    var searchText by rememberSaveable { mutableStateOf("") }
    var selectedSource by remember { mutableStateOf<CompactLibraryRowUiModel?>(null) }
    var inspectorOpen by remember { mutableStateOf(false) }
    var renameOpen by remember { mutableStateOf(false) }

    // Recomputed only when page or searchText changes. A whitespace-only query such as "  " counts
    // as blank and shows page.rows unfiltered; any other query filters page.searchableRows, which
    // is a separate list from page.rows.
    val rows = remember(page, searchText) {
        if (searchText.isBlank()) {
            page.rows
        } else {
            filterLibraryRows(page.searchableRows, searchText)
        }
    }

    val listState = rememberLazyListState()
    val headerState = rememberCompactCollapsingHeaderState()
    // Starts equal to scrollAnchor, so the first composition does not scroll. If scrollAnchor then
    // goes from 0 to 1, the effect sees 1 != 0, stores 1, scrolls and collapses. Because anchor is
    // saved, a recreation that restores 1 finds them equal and does nothing.
    var anchor by rememberSaveable { mutableIntStateOf(scrollAnchor) }
    // A new scroll anchor brings the list back to the top and collapses the header.
    LaunchedEffect(scrollAnchor) {
        if (scrollAnchor != anchor) {
            anchor = scrollAnchor
            listState.animateScrollToItem(0)
            headerState.collapse()
        }
    }

    val inspector = page.inspector
    // A null callback is passed to the top bar title and the large title when there is no
    // inspector. This nullability also helps decide whether the options button is shown.
    val onOpenInspector: (() -> Unit)? = if (inspector == null) null else { { inspectorOpen = true } }
    // Whether selectRow is null decides several things below: the synthesized folder row, the
    // rename sheet, the id used for details, and the test tag.
    val selectRow = page.actions

    CompactCollapsingPage(
        state = headerState,
        header = {
            CompactPlatformTopBar(
                title = page.sourceName,
                backTitle = query,
                onBack = onBack,
                state = headerState,
                onTitleClick = onOpenInspector,
                titleDescription = page.sourceName + ", details",
                trailingActions = {
                    if (onOpenInspector != null || selectRow != null) {
                        // Without an inspector the options open the row sheet for this folder.
                        val onOptions = onOpenInspector ?: {
                            // This lambda is used only when onOpenInspector is null, and the
                            // enclosing check then guarantees selectRow is non-null. The row uses
                            // selectRow.itemId both as its item id and as the folder destination
                            // id. Its subtitle joins "Folder" and page.subtitle with a middle dot,
                            // so a subtitle "Rock" gives "Folder · Rock", and a null subtitle
                            // gives just "Folder".
                            selectedSource = if (selectRow != null) {
                                CompactLibraryRowUiModel(
                                    itemId = selectRow.itemId,
                                    title = page.sourceName,
                                    kindLabel = "Folder",
                                    fixedSubtitle = listOfNotNull("Folder", page.subtitle).joinToString(" \u00b7 "),
                                    leading = CompactLibraryLeading.Folder,
                                    destination = CompactDestination.Folder(selectRow.itemId, page.sourceName, page.title),
                                    actions = selectRow,
                                )
                            } else {
                                null
                            }
                        }
                        // The test tag falls back to page.title when the page has no actions.
                        CompactLibraryIconButton(
                            LibraryIcons.moreIcon,
                            page.sourceName + " options",
                            onOptions,
                            CompactLibraryRowTags.rowOptionsTag(selectRow?.itemId ?: page.title),
                        )
                    }
                },
            )
        },
        content = {
            CompactPlatformLargeTitle(
                title = page.sourceName,
                subtitle = page.subtitle,
                state = headerState,
                onClick = onOpenInspector,
                description = page.sourceName + ", details",
                titleTestTag = "compact-library-source-title",
            )
            ContextBarSearchField(
                value = searchText,
                placeholder = "Search " + page.sourceName,
                onValueChange = { searchText = it },
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp).fillMaxWidth(),
                testTag = "compact-library-source-find",
            )
        },
        modifier = modifier
            .fillMaxSize()
            .background(DesignSystemColorTokens.Base.Surface.canvas)
            .testTag("compact-library-source-page"),
    ) {
        // In a Box, later children draw on top, so the list is drawn over CompactPullRefreshSlot.
        Box(modifier = Modifier.fillMaxSize()) {
            CompactPullRefreshSlot()
            LazyColumn(
                modifier = Modifier.fillMaxSize().compactRefreshScroll(),
                state = listState,
                contentPadding = PaddingValues(bottom = bottomInset + 16.dp),
            ) {
                // The all-tracks row and the section header appear only while not searching. The
                // header also needs an all-tracks row and at least one row.
                if (searchText.isBlank()) {
                    val allTracks = page.allTracks
                    if (allTracks != null) {
                        // Keys in a LazyColumn must be unique, so the fixed keys
                        // "playlists-header" and "none" must not equal any row's itemId.
                        item(key = allTracks.itemId) {
                            CompactLibraryRow(
                                row = allTracks,
                                onClick = { onAction(CompactLibraryAction.Open(allTracks.destination)) },
                            )
                        }
                        if (rows.isNotEmpty()) {
                            item(key = "playlists-header") {
                                CompactSectionHeader(page.rowsLabel)
                            }
                        }
                    }
                }
                // The first row gets no divider because index 0 fails index > 0. A long-press is
                // offered only on rows that have actions, and it opens the options sheet by
                // setting selectedSource.
                itemsIndexed(rows, key = { _, row -> row.itemId }) { index, row ->
                    CompactLibraryRow(
                        row = row,
                        onClick = { onAction(CompactLibraryAction.Open(row.destination)) },
                        showDivider = index > 0,
                        onLongClick = if (row.actions == null) null else { { selectedSource = row } },
                    )
                }
                // The empty-result message appears only during a search; a blank query with no
                // rows shows an empty list. The query is trimmed before it is quoted, so " jazz "
                // displays as “jazz”.
                if (rows.isEmpty() && searchText.isNotBlank()) {
                    item(key = "none") {
                        TangleText(
                            "No playlists match \u201c" + searchText.trim() + "\u201d",
                            Modifier.padding(16.dp, 12.dp),
                            TangleDesignSystem.typography.bodyStyle,
                            LibraryColors.brandGreen,
                        )
                    }
                }
            }
        }
    }

    // The inspector null check keeps the sheet hidden even if inspectorOpen was somehow set while
    // there was no inspector.
    if (inspectorOpen && inspector != null) {
        // This uses the same page.title fallback as the options tag. Details come from the
        // composition-local provider, and CompactListDetails.EMPTY is used when there is no
        // provider or it returns null.
        val detailsId = selectRow?.itemId ?: page.title
        val details = LocalCompactListDetailsProvider.current?.detailsFor(detailsId)
            ?: CompactListDetails.EMPTY
        val newListTarget = selectRow?.newListIn
        // The extra inspector row exists only when selectRow has a newListIn target. Tapping it
        // closes the inspector before sending NewListIn with that target's id.
        val extraContent: (@Composable ColumnScope.() -> Unit)? = if (newListTarget == null) {
            null
        } else {
            {
                InspectorRow(
                    AppIcons.Plus,
                    "New list in " + newListTarget.label,
                    {
                        inspectorOpen = false
                        onAction(
                            CompactLibraryAction.Row(CompactSelectAction.NewListIn(newListTarget.id))
                        )
                    },
                    "compact-source-page:new-list",
                )
            }
        }
        CompactListInspectorSheet(
            inspector,
            { inspectorOpen = false },
            { op ->
                if (op == CompactListInspectorAction.Rename) {
                    renameOpen = true
                } else {
                    onAction(CompactLibraryAction.Inspector(detailsId, op))
                }
            },
            details,
            extraContent,
        )
    }
    if (renameOpen) {
        // The rename sheet needs selectRow for its list type label, current label, sync targets
        // and target id. Without it, nothing is shown.
        if (selectRow != null) {
            CompactRenameSheet(
                selectRow.listTypeLabel,
                selectRow.label,
                selectRow.renameSyncsTo,
                { renameOpen = false },
                { newName ->
                    renameOpen = false
                    // The sheet closes before RenameList is sent with the new name and
                    // selectRow.itemId.
                    onAction(
                        CompactLibraryAction.Row(CompactSelectAction.RenameList(selectRow.itemId, newName))
                    )
                },
            )
        }
    }
    // The value is copied into a local val because Kotlin cannot smart-cast a delegated var like
    // selectedSource.
    val optionsRow = selectedSource
    if (optionsRow != null) {
        CompactLibraryRowInspectorSheet(
            optionsRow,
            { selectedSource = null },
            { action ->
                selectedSource = null
                // Row actions clear the selection first, which closes the sheet. Inspector
                // operations in the next lambda are forwarded with the row's itemId and leave the
                // sheet open.
                onAction(CompactLibraryAction.Row(action))
            },
            { op -> onAction(CompactLibraryAction.Inspector(optionsRow.itemId, op)) },
        )
    }
}
