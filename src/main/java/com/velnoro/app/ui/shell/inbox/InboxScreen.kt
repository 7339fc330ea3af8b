/*
 * Renders an inbox screen in Compose, choosing among a loading spinner, an empty state, a compact
 * list and a wide table from the model's flags, with optional tabs and warning callouts above
 * them. Rows come from the model's sections flattened into one list, and each row reaches either
 * InboxTableRow or InboxListRow; both draw their artwork through InboxRowArtwork. Every user
 * intent leaves through InboxActions callbacks. The only local state is the table's column list
 * and each table row's menu position, and table rows open a status-dependent context menu on a
 * secondary press.
 */
package com.velnoro.app.ui.shell.inbox

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.velnoro.p3.domain.sort.SortState
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleCalloutAppearance
import com.velnoro.p3.ui.designsystem.components.TangleCountSegment
import com.velnoro.p3.ui.designsystem.components.TangleCountSegmentedControl
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleCallout
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TanglePopoverMenuItem
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSection
import com.velnoro.p3.ui.designsystem.components.TangleSpinner
import com.velnoro.p3.ui.designsystem.components.TangleTableTextCell
import com.velnoro.p3.ui.designsystem.components.TangleTableTitleCell
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.components.CellConfig
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.SemanticColors.TextColors
import com.velnoro.app.ui.shell.library.FittedArtwork
import com.velnoro.app.ui.shell.library.LibraryTableHeader
import com.velnoro.p3.ui.table.TableColumn

/**
 * Each key here must match a branch in InboxTableRow's when, or that column renders no cell. Every
 * column is marked unsortable, which fits the header in InboxTable discarding sort changes.
 */
fun inboxColumns(): List<TableColumn> = listOf(
    TableColumn("title", "Title", 260.dp, 180.dp, sortable = false, maxWidth = 520.dp),
    TableColumn("inboxStatus", "Status", 220.dp, 140.dp, sortable = false, maxWidth = 420.dp),
    TableColumn("inboxFrom", "From", 180.dp, 120.dp, sortable = false, maxWidth = 300.dp),
    TableColumn("inboxKind", "Kind", 160.dp, 100.dp, sortable = false, maxWidth = 260.dp),
    TableColumn("inboxArrived", "Arrived", 80.dp, 64.dp, sortable = false, maxWidth = 140.dp),
)

/**
 * Tabs follow the enum's declaration order, so the segmented control shows them in that order.
 */
val InboxScreenModel.tabs: List<InboxTab> get() = InboxTab.entries

/**
 * This when has no else branch, so it compiles only while InboxTab has exactly these entries;
 * adding an entry forces a new branch here.
 */
fun InboxScreenModel.tabCount(tab: InboxTab): Int =
    when (tab) {
        InboxTab.New -> newCount
        InboxTab.Kept -> keptCount
        InboxTab.Dismissed -> dismissedCount
    }

/**
 * Takes the compact flag from the caller rather than measuring, so the same model can render as a
 * list or a table. selectedKeys and playback default to empty, so callers that pass neither get no
 * selection highlight and no playing indicator.
 */
@Composable
fun InboxContent(
    model: InboxScreenModel,
    actions: InboxActions,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    selectedKeys: Set<String> = emptySet(),
    playback: InboxPlayback = InboxPlayback(),
) {
    val spacing = TangleDesignSystem.spacing
    // Compact layouts use the smaller 16 inset and wide ones use 24; callouts, tabs, the empty
    // state and list rows all share this value.
    val pad = if (compact) spacing.space16 else spacing.space24
    // Section boundaries are dropped, so rows appear without section headers, in section order.
    // Lazy lists reject duplicate keys, so row ids must be unique across all sections.
    val rows = model.sections.flatMap { it.rows }

    Column(
        modifier = modifier.fillMaxSize().testTag("inbox:screen"),
        verticalArrangement = Arrangement.Top,
    ) {
        // Tabs appear only in compact mode; in wide mode the caller has to offer tab switching
        // some other way.
        if (compact) {
            TangleCountSegmentedControl(
                options = model.tabs.map {
                    TangleCountSegment(it, it.label, model.tabCount(it))
                },
                selectedValue = model.tab,
                onValueChange = actions.onSelectTab,
                testTagFor = InboxKeys::tabKey,
                modifier = Modifier.padding(horizontal = pad, vertical = spacing.space8).testTag("inbox:tabs"),
            )
        }

        // The offline and problem callouts are independent, so both can stack above the content,
        // and they still show while the spinner is up.
        if (model.offline) {
            TangleCallout(
                text = "Couldn\u2019t reach Tangle. This is what was here last time.",
                appearance = TangleCalloutAppearance.Warning,
                modifier = Modifier.padding(horizontal = pad, vertical = spacing.space8),
            )
        }

        val problem = model.problem
        if (problem != null) {
            TangleCallout(
                text = problem,
                appearance = TangleCalloutAppearance.Warning,
                modifier = Modifier.padding(horizontal = pad, vertical = spacing.space8).testTag("inbox:problem"),
            ) {
                // The link reports through onFollowing, not onFollow, which the empty state uses.
                TangleButton(
                    "See why",
                    onClick = actions.onFollowing,
                    appearance = TangleButtonAppearance.Link,
                    tone = TangleButtonTone.Neutral,
                    leadingIcon = null,
                    trailingIcon = null,
                )
            }
        }

        when {
            // Branch order sets priority: loading hides everything, including an empty state, and
            // an empty state hides any rows.
            model.loading -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    TangleSpinner()
                }
            }
            model.empty != null -> {
                InboxEmptyState(model.empty, actions.onFollow, Modifier.padding(horizontal = pad))
            }
            compact -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = spacing.space24),
                ) {
                    items(rows, key = { it.id }) { row ->
                        InboxListRow(
                            row,
                            actions,
                            playback,
                            Modifier.padding(horizontal = pad),
                        )
                    }
                }
            }
            else -> {
                // Only the table receives selectedKeys; the compact list draws no selection state.
                InboxTable(rows, selectedKeys, actions, playback)
            }
        }
    }
}

@Composable
private fun InboxTable(
    rows: List<InboxRowModel>,
    selectedKeys: Set<String>,
    actions: InboxActions,
    playback: InboxPlayback,
) {
    // The column list lives only as long as this composable, so resized or hidden columns reset to
    // inboxColumns() whenever the table leaves composition.
    var tableColumns by remember { mutableStateOf(inboxColumns()) }
    // Horizontal scrolling wraps the whole LazyColumn, so the header and rows scroll sideways
    // together and their cells stay aligned.
    val horizontalScroll = rememberScrollState()
    Box(
        modifier = Modifier
            .fillMaxSize()
            .horizontalScroll(horizontalScroll)
            .testTag("inbox:table"),
    ) {
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Row ids share one key space with "header", so no row may use that id.
            item("header") {
                // Sort changes are ignored here; column edits are kept for this composition only.
                LibraryTableHeader(
                    tableColumns,
                    SortState(),
                    {},
                    { tableColumns = it },
                    { tableColumns = it },
                )
            }
            items(rows, key = { it.id }) { row ->
                InboxTableRow(
                    row,
                    tableColumns,
                    selectedKeys.contains(row.id),
                    actions,
                    playback,
                )
            }
        }
    }
}

@Composable
private fun InboxTableRow(
    row: InboxRowModel,
    columns: List<TableColumn>,
    selected: Boolean,
    actions: InboxActions,
    playback: InboxPlayback,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // Keyed on row.id, so if this slot is reused for another row, any open menu resets to closed.
    var menuOffset by remember(row.id) { mutableStateOf<IntOffset?>(null) }
    val dimmed = row.status == InboxRowStatus.AlreadyYours || row.status == InboxRowStatus.Kept
    val cellConfig = CellConfig(selected, hovered, dimmed)
    Box {
        Row(
            modifier = Modifier
                .height(56.dp)
                .hoverable(interactionSource)
                .pointerInput(row.id, selected) {
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent()
                            // Only presses act; moves and releases are skipped, so a click takes
                            // effect on press rather than on release.
                            if (event.type != PointerEventType.Press) continue
                            val change = event.changes.firstOrNull() ?: continue
                            if (event.buttons.isSecondaryPressed) {
                                // Secondary press opens the row menu at the pointer position.
                                if (!selected) actions.onRowClick(row.id, false, false)
                                // The press position is local to the Row, which is the Box's first
                                // child at its origin, so it can serve directly as the Popup
                                // offset.
                                menuOffset = IntOffset(change.position.x.toInt(), change.position.y.toInt())
                            } else {
                                actions.onRowClick(row.id, false, false)
                            }
                        }
                    }
                }
                .semantics { this.selected = selected }
                .testTag(InboxKeys.rowKey(row.id)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            columns.filter { it.visible }.forEach { col ->
                val cellModifier = Modifier.width(col.width.coerceAtLeast(col.minWidth)).inboxRowHeight()
                when (col.key) {
                    "inboxArrived" -> TangleTableTextCell(row.arrivedLabel, cellConfig, cellModifier)
                    "title" -> TangleTableTitleCell(
                        row.title,
                        row.artist.ifBlank { row.from },
                        cellConfig,
                        modifier = cellModifier,
                    ) { artworkModifier ->
                        InboxRowArtwork(row, actions, playback, artworkModifier)
                    }
                    "inboxStatus" -> TangleTableTextCell(row.statusLabel, cellConfig, cellModifier)
                    "inboxFrom" -> TangleTableTextCell("${row.from} · ${row.formatLabel}", cellConfig, cellModifier)
                    "inboxKind" -> TangleTableTextCell(row.kindLabel, cellConfig, cellModifier)
                    else -> Unit
                }
            }
        }
        val menuPos = menuOffset
        if (menuPos != null) {
            // A focusable popup takes focus, so a click outside it or the back key reaches
            // onDismissRequest and clears menuOffset.
            Popup(
                offset = menuPos,
                onDismissRequest = { menuOffset = null },
                properties = PopupProperties(focusable = true),
            ) {
                TanglePopoverSection(null, Modifier.testTag(InboxKeys.menuKey(row.id))) {
                    InboxRowMenuItems(row, actions) { menuOffset = null }
                }
            }
        }
    }
}

@Composable
private fun InboxRowMenuItems(
    row: InboxRowModel,
    actions: InboxActions,
    close: () -> Unit,
) {
    // Each entry closes the menu before running its action.
    fun item(label: String, onClick: () -> Unit): @Composable () -> Unit = {
        TanglePopoverMenuItem(label, onClick = {
            close()
            onClick()
        })
    }

    // Entries by status: a playable New row shows Play, Keep…, Dismiss and Open when pageUrl is
    // set; AlreadyYours shows Play if playable, Show and Dismiss; Kept shows Play if playable and
    // Show; Dismissed shows Move to New and Open. Keep, Move and Dismiss call the Selected actions
    // without the row id, so they apply to the current selection.
    val dismissible = row.status == InboxRowStatus.New || row.status == InboxRowStatus.MightBeYours
    if (row.canPlay && row.status != InboxRowStatus.Dismissed) {
        item("Play") { actions.onPlay(row.id) }.invoke()
    }
    if (dismissible) item("Keep…", actions.onKeepSelected).invoke()
    if (row.status == InboxRowStatus.AlreadyYours || row.status == InboxRowStatus.Kept) {
        item("Show") { actions.onShowInLibrary(row.id) }.invoke()
    }
    if (row.status == InboxRowStatus.Dismissed) {
        item("Move to New", actions.onRestoreSelected).invoke()
    }
    if (dismissible || row.status == InboxRowStatus.AlreadyYours) {
        item("Dismiss", actions.onDismissSelected).invoke()
    }
    if (row.pageUrl != null) item("Open") { actions.onOpen(row.id) }.invoke()
}

/**
 * Adds the same 56 dp height as the Row, so every cell fills the full row height.
 */
private fun Modifier.inboxRowHeight(): Modifier = then(Modifier.height(56.dp))

@Composable
private fun InboxListRow(
    row: InboxRowModel,
    actions: InboxActions,
    playback: InboxPlayback,
    modifier: Modifier = Modifier,
) {
    val spacing = TangleDesignSystem.spacing
    // Dimmed rows fade their artwork to 0.6 alpha and their title to text4; the caption lines keep
    // their colour.
    val dimmed = row.status == InboxRowStatus.AlreadyYours || row.status == InboxRowStatus.Kept
    Row(
        modifier = modifier
            .fillMaxWidth()
            .combinedClickable(onClick = { actions.onRowClick(row.id, false, false) })
            .padding(vertical = spacing.space8)
            .testTag(InboxKeys.rowKey(row.id)),
        horizontalArrangement = Arrangement.spacedBy(spacing.space12),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        InboxRowArtwork(
            row,
            actions,
            playback,
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(TangleDesignSystem.radii.md))
                .alpha(if (dimmed) 0.6f else 1f),
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(spacing.space2),
        ) {
            TangleText(
                row.title,
                style = TangleDesignSystem.typography.body,
                color = if (dimmed) TextColors.text4 else TextColors.text5,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            TangleText(
                listOf(row.artist.ifBlank { row.from }, row.kindLabel).joinToString(" · "),
                style = TangleDesignSystem.typography.caption,
                color = TextColors.text3,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            TangleText(
                listOf(row.statusLabel, row.from, row.arrivedLabel).filter { it.isNotBlank() }.joinToString(" · "),
                style = TangleDesignSystem.typography.caption,
                color = TextColors.text3,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun InboxRowArtwork(
    row: InboxRowModel,
    actions: InboxActions,
    playback: InboxPlayback,
    modifier: Modifier,
) {
    // Dismissed rows never offer playback, which matches the Play entry rule in the row menu.
    val play = row.canPlay && row.status != InboxRowStatus.Dismissed
    // matches decides whether this row shows the shared playing or loading state; other rows get
    // the same flags with a false match.
    val matchesTrackId = playback.matches(row.id)
    FittedArtwork(
        row.artwork,
        row.title,
        play,
        matchesTrackId,
        playback.isPlaying,
        playback.isLoading,
        { actions.onPlay(row.id) },
        "inbox-${row.id}",
        true,
        modifier = modifier,
    )
}

/**
 * Shows an icon tile, a heading, body text and, when requested, a follow button; the heading
 * semantics let screen readers jump to the title.
 */
@Composable
private fun InboxEmptyState(
    empty: InboxEmpty,
    onFollow: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val spacing = TangleDesignSystem.spacing
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = spacing.space32)
            .testTag("inbox:empty"),
        verticalArrangement = Arrangement.spacedBy(spacing.space12),
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(TangleDesignSystem.radii.large))
                .background(TextColors.text1),
            contentAlignment = Alignment.Center,
        ) {
            TangleIcon(
                AppIcons.placeholder,
                contentDescription = null,
                size = TangleIconSize.Icon24,
                tint = TextColors.text4,
            )
        }
        TangleText(
            empty.title,
            modifier = Modifier.semantics { heading() },
            style = TangleDesignSystem.typography.title,
            color = TextColors.text5,
        )
        TangleText(empty.body, style = TangleDesignSystem.typography.body, color = TextColors.text4)
        // The button appears only when offersFollow is set and reports through onFollow, which
        // InboxContent passes in from actions.
        if (empty.offersFollow) {
            TangleButton(
                "Follow…",
                onClick = onFollow,
                size = TangleButtonSize.Medium,
                modifier = Modifier.padding(top = spacing.space4),
                leadingIcon = null,
                trailingIcon = null,
            )
        }
    }
}
