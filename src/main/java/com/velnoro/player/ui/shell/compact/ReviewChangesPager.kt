/*
 * Renders a review screen as horizontally paged columns, where each column is a page of
 * collapsible list rows with their conflict and track lines. ReviewChangesPager owns the
 * PagerState and passes its current page to both the tab strip and the position row. Both hand
 * tapped indices back to one selectPage that animates the pager, and swiping the pager moves the
 * tab highlight and dots in turn. Rows change nothing themselves: toggling, undoing, keeping
 * versions and track decisions are all sent as SyncRowAction values through the onAction callback
 * threaded down from the top. Apart from the pager state, the only state kept here is each track's
 * menu-open flag; expansion, conflict status and undo decisions arrive in the UI models and are
 * drawn as given.
 */
package com.velnoro.player.ui.shell.compact

import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import com.velnoro.player.ui.components.ListSection
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleBadge
import com.velnoro.p3.ui.designsystem.components.TangleBadgeDotTone
import com.velnoro.p3.ui.designsystem.components.TangleBadgeSize
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.modifiers.compactHitArea
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.app.ui.shell.syncresolve.LocalReduceMotion
import com.velnoro.app.ui.shell.syncresolve.ReviewChangesListBadge
import com.velnoro.app.ui.shell.syncresolve.ReviewChangesListRowUiModel
import com.velnoro.app.ui.shell.syncresolve.ReviewChangesPagerColumn
import com.velnoro.app.ui.shell.syncresolve.ReviewChangesPagerPageUiModel
import com.velnoro.app.ui.shell.syncresolve.ReviewChangesPagerUiModel
import com.velnoro.app.ui.shell.syncresolve.ReviewChangesTrackRowUiModel
import com.velnoro.app.ui.shell.syncresolve.SyncResolveUtils
import com.velnoro.app.ui.shell.syncresolve.SyncReviewMoreActionsButton
import com.velnoro.app.ui.shell.syncresolve.SyncReviewUndoChip
import com.velnoro.app.ui.shell.syncresolve.label
import com.velnoro.p3.ui.testtags.TestTags
import kotlinx.coroutines.launch

/**
 * Horizontally paged Review Changes columns: a tab strip, a previous/next position
 * row with page dots, and one page of list rows per column.
 */
@Composable
internal fun ReviewChangesPager(
    model: ReviewChangesPagerUiModel,
    onAction: (SyncRowAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // initialPage is read only when the state is first created, because the state is remembered
    // (and saved across recreation), so a later change to lastPageIndex does not move a pager
    // already on screen. The page count is supplied as a lambda over model.pages rather than as a
    // fixed number.
    val pagerState = rememberPagerState(
        initialPage = model.lastPageIndex,
        pageCount = { model.pages.size },
    )
    val scope = rememberCoroutineScope()
    // Reading currentPage during composition makes this function recompose whenever the page
    // nearest the snap position changes, mid-swipe included, so the tabs and dots follow both
    // swipes and tap-driven animations.
    val page = pagerState.currentPage

    // Shared by the tabs and the previous/next links. The scroll runs in a coroutine tied to this
    // composition, and a newer animateScrollToPage call takes over from one still running, so
    // rapid taps end on the last index tapped.
    fun selectPage(index: Int) {
        scope.launch { pagerState.animateScrollToPage(index) }
    }

    Column(
        modifier = modifier.testTag("review-changes-pager"),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        ReviewChangesPagerTabs(
            pages = model.pages,
            selected = page,
            onSelect = ::selectPage,
        )
        ReviewChangesPagerPosition(
            pages = model.pages,
            selected = page,
            onSelect = ::selectPage,
        )
        // Pages are keyed by their column's name, so those names must be distinct across pages.
        // The weight gives the pager whatever height the tab strip and position row leave.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .testTag("review-changes-pager:pages"),
            key = { model.pages[it].column.name },
        ) { columnIndex ->
            ReviewChangesPagerPage(
                index = columnIndex,
                column = model.pages[columnIndex],
                onAction = onAction,
            )
        }
    }
}

/**
 * Draws one equal-width tab per page: the selected tab gets the larger text style, the brightest
 * text tone and the accent underline, while the others get muted text and a plain underline.
 * Role.Tab and selected semantics let accessibility services and tests see which tab is current. A
 * tap only reports the index through onSelect, so the highlight moves once the pager's currentPage
 * does.
 */
@Composable
private fun ReviewChangesPagerTabs(
    pages: List<ReviewChangesPagerPageUiModel>,
    selected: Int,
    onSelect: (Int) -> Unit,
) {
    val spacing = TangleDesignSystem.spacing
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = spacing.space16),
        horizontalArrangement = Arrangement.spacedBy(spacing.space4),
        verticalAlignment = Alignment.Top,
    ) {
        pages.forEachIndexed { index, column ->
            val isSelected = index == selected
            Column(
                modifier = Modifier
                    .weight(1f)
                    .tangleClickable(onClick = { onSelect(index) })
                    .compactHitArea()
                    .testTag(ReviewChangesPagerTags.tabTag(index))
                    .semantics {
                        role = Role.Tab
                        this.selected = isSelected
                    },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                TangleText(
                    text = column.label,
                    modifier = Modifier.padding(vertical = spacing.space8),
                    style = if (isSelected) {
                        TangleDesignSystem.typography.bodyLarge
                    } else {
                        TangleDesignSystem.typography.bodyMedium
                    },
                    color = if (isSelected) {
                        DesignColors.DarkTheme.DarkPrimary.tone1
                    } else {
                        DesignColors.DarkTheme.DarkPrimary.tone6
                    },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Thin bar under each label, as tall as the thick stroke token. Its color is the
                // only difference between the selected and unselected underline.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(TangleDesignSystem.strokes.thick)
                        .background(
                            if (isSelected) {
                                DesignColors.AccentTheme.AccentSecondary.BrandAccent.tone1
                            } else {
                                DesignColors.AccentTheme.AccentPrimary.tone2
                            },
                        ),
                )
            }
        }
    }
}

/**
 * Shows links to the neighbouring pages on either side of a row of dots, one dot per page, with
 * the selected dot in the brightest tone. The two side boxes share equal weight, so the dots stay
 * centered even when one link is absent at the first or last page.
 */
@Composable
private fun ReviewChangesPagerPosition(
    pages: List<ReviewChangesPagerPageUiModel>,
    selected: Int,
    onSelect: (Int) -> Unit,
) {
    val spacing = TangleDesignSystem.spacing
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = spacing.space16, vertical = spacing.space4),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // getOrNull turns the edges into no button at all. For example, with 3 pages and
            // selected 0, index -1 gives null and the left box stays empty, while the right link
            // reads pages[1]'s label followed by ›.
            pages.getOrNull(selected - 1)?.let { previous ->
                TangleButton(
                    text = "‹ ${previous.label}",
                    onClick = { onSelect(selected - 1) },
                    modifier = Modifier.testTag("review-changes-pager:previous"),
                    size = TangleButtonSize.ExtraSmall,
                    appearance = TangleButtonAppearance.Link,
                    tone = TangleButtonTone.Neutral,
                    leadingIcon = null,
                    trailingIcon = null,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Row(
            modifier = Modifier
                .testTag("review-changes-pager:dots")
                .semantics { contentDescription = "Page ${selected + 1} of ${pages.size}" },
            horizontalArrangement = Arrangement.spacedBy(spacing.space6),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            pages.forEachIndexed { index, _ ->
                Box(
                    modifier = Modifier
                        .size(spacing.space6)
                        .clip(CircleShape)
                        .background(
                            if (index == selected) {
                                DesignColors.DarkTheme.DarkPrimary.tone1
                            } else {
                                DesignColors.ContrastTheme.ContrastPrimary.tone7
                            },
                        ),
                )
            }
        }
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
            // Mirror of the previous link: on the last page, selected + 1 is past the end, so no
            // next button appears.
            pages.getOrNull(selected + 1)?.let { next ->
                TangleButton(
                    text = "${next.label} ›",
                    onClick = { onSelect(selected + 1) },
                    modifier = Modifier.testTag("review-changes-pager:next"),
                    size = TangleButtonSize.ExtraSmall,
                    appearance = TangleButtonAppearance.Link,
                    tone = TangleButtonTone.Neutral,
                    leadingIcon = null,
                    trailingIcon = null,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Renders one column's rows lazily, or a placeholder when the column has none. Both branches carry
 * the same page tag, so tests find the page either way.
 */
@Composable
private fun ReviewChangesPagerPage(
    index: Int,
    column: ReviewChangesPagerPageUiModel,
    onAction: (SyncRowAction) -> Unit,
) {
    val spacing = TangleDesignSystem.spacing
    // The early return keeps the lazy list out of composition entirely for an empty column.
    if (column.rows.isEmpty()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(spacing.space24)
                .testTag(ReviewChangesPagerTags.pageTag(index)),
            contentAlignment = Alignment.TopCenter,
        ) {
            TangleText(
                text = "No list changes to review.",
                style = TangleDesignSystem.typography.bodyMedium,
                color = DesignColors.DarkTheme.DarkPrimary.tone6,
            )
        }
        return
    }
    // Read here, in composable scope, because the items builder below is not a composable context,
    // so the value is captured and handed to the item content.
    val reduceMotion = LocalReduceMotion.current
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag(ReviewChangesPagerTags.pageTag(index)),
        contentPadding = PaddingValues(horizontal = spacing.space16, vertical = spacing.space8),
        verticalArrangement = Arrangement.spacedBy(spacing.space8),
    ) {
        // Row keys must be unique within a column, since lazy lists reject duplicate keys. Stable
        // keys keep each row's item state with its row when rows are inserted or removed above it,
        // and the single content type lets any row's composition be reused for another.
        items(
            count = column.rows.size,
            key = { column.rows[it].key },
            contentType = { "list-row" },
            itemContent = LazyListItemContent(column.rows, reduceMotion, index, column, onAction),
        )
    }
}

/**
 * Draws one list as a rounded card with a clickable header, an optional conflict line, and its
 * track lines when the model marks it expanded. Expansion is not held here: tapping the header
 * emits ToggleList with the row key, and the card redraws from whatever model comes back.
 */
@Composable
internal fun CollapsibleListRow(
    index: Int,
    column: ReviewChangesPagerColumn,
    row: ReviewChangesListRowUiModel,
    onAction: (SyncRowAction) -> Unit,
) {
    val spacing = TangleDesignSystem.spacing
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(TangleDesignSystem.radii.medium))
            .background(DesignColors.ContrastTheme.ContrastPrimary.tone3)
            .testTag(ReviewChangesPagerTags.rowTag(index, row.key)),
        verticalArrangement = Arrangement.spacedBy(spacing.space8),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .tangleClickable(onClick = { onAction(SyncRowAction.ToggleList(row.key)) })
                .padding(horizontal = spacing.space12, vertical = spacing.space12),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(spacing.space8),
        ) {
            // Caret and its spoken description both follow row.expanded, so the announced action
            // is the one a tap would request.
            TangleIcon(
                icon = if (row.expanded) AppIcons.caretDown() else AppIcons.caretRight(),
                contentDescription = if (row.expanded) "Collapse" else "Expand",
                size = TangleIconSize.Icon16,
                tint = DesignColors.LightTheme.LightPrimary.tone4,
            )
            TangleText(
                text = row.name,
                modifier = Modifier.weight(1f),
                style = TangleDesignSystem.typography.bodyLarge,
                color = DesignColors.DarkTheme.DarkPrimary.tone1,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The undo button sits inside the clickable header but has its own onClick, so a tap
            // on it sends UndoList rather than ToggleList.
            if (row.canUndoList) {
                TangleButton(
                    text = SyncResolveUtils.undoLabel(),
                    onClick = { onAction(SyncRowAction.UndoList(row.key)) },
                    modifier = Modifier.compactHitArea().testTag(TestTags.changeUndoList(row.key)),
                    size = TangleButtonSize.ExtraSmall,
                    appearance = TangleButtonAppearance.Tonal,
                    tone = TangleButtonTone.Neutral,
                    leadingIcon = null,
                    trailingIcon = null,
                    maxLines = 1,
                )
            }
            TangleBadge(
                label = row.badge.label(),
                modifier = Modifier.testTag(ReviewChangesPagerTags.badgeTag(index, row.key)),
                size = TangleBadgeSize.Small,
                dotTone = when (row.badge) {
                    ReviewChangesListBadge.Modified -> TangleBadgeDotTone.Warning
                    ReviewChangesListBadge.Updated -> TangleBadgeDotTone.Success
                    ReviewChangesListBadge.NoChangeHere -> null
                },
            )
        }
        // The conflict line depends only on the model carrying a conflict, not on expansion, so it
        // stays visible on collapsed rows.
        row.conflict?.let { conflict ->
            ConflictLine(
                index = index,
                column = column,
                row = row,
                resolved = conflict.resolved,
                keptHere = conflict.keptHere,
                canKeepHere = conflict.canKeepHere,
                onAction = onAction,
            )
        }
        // Track details are composed only while expanded; collapsing removes them, including any
        // open track menu and its remembered flag.
        if (row.expanded) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = spacing.space32, end = spacing.space12, bottom = spacing.space12),
                verticalArrangement = Arrangement.spacedBy(spacing.space4),
            ) {
                // The empty note is shown in addition to ListSection, which is still called with
                // the empty list.
                if (row.tracks.isEmpty()) {
                    TangleText(
                        text = "No track changes",
                        style = TangleDesignSystem.typography.labelMedium,
                        color = DesignColors.DarkTheme.DarkPrimary.tone6,
                    )
                }
                ListSection(
                    items = row.tracks,
                    key = { it.key },
                    spacing = spacing.space4,
                    reduceMotion = LocalReduceMotion.current,
                ) { track ->
                    TrackLine(
                        track = track,
                        onUndo = { onAction(SyncRowAction.UndoTrack(row.key, track.key)) },
                        onKeep = { onAction(SyncRowAction.KeepTrack(row.key, track.key)) },
                        onIgnore = { onAction(SyncRowAction.IgnoreTrack(row.key, track.key)) },
                    )
                }
            }
        }
    }
}

/**
 * States where a change made on both sides stands and, while this column's version can be chosen
 * and is not yet kept, offers a Keep button.
 */
@Composable
private fun ConflictLine(
    index: Int,
    column: ReviewChangesPagerColumn,
    row: ReviewChangesListRowUiModel,
    resolved: Boolean,
    keptHere: Boolean,
    canKeepHere: Boolean,
    onAction: (SyncRowAction) -> Unit,
) {
    val spacing = TangleDesignSystem.spacing
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = spacing.space12, end = spacing.space12, bottom = spacing.space12),
        horizontalArrangement = Arrangement.spacedBy(spacing.space8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TangleIcon(
            icon = AppIcons.warning(),
            contentDescription = null,
            size = TangleIconSize.Icon16,
            tint = DesignColors.LightTheme.LightBackground.tone2,
        )
        TangleText(
            text = when {
                keptHere -> "Keeping this version"
                resolved -> "Conflict resolved"
                canKeepHere -> "Changed on both sides"
                else -> "Changed on both sides · pick a version on its page"
            },
            modifier = Modifier.weight(1f),
            style = TangleDesignSystem.typography.labelMedium,
            color = DesignColors.DarkTheme.DarkPrimary.tone4,
        )
        // Hidden once this column's version is kept. The action carries the row key together with
        // this page's column, which is how the handler tells the versions apart.
        if (canKeepHere && !keptHere) {
            TangleButton(
                text = "Keep this",
                onClick = { onAction(SyncRowAction.KeepVersion(row.key, column)) },
                modifier = Modifier.testTag(ReviewChangesPagerTags.keepTag(index, row.key)),
                size = TangleButtonSize.ExtraSmall,
                appearance = TangleButtonAppearance.Tonal,
                tone = TangleButtonTone.Neutral,
                leadingIcon = null,
                trailingIcon = null,
            )
        }
    }
}

/**
 * One track inside an expanded list row. When the track carries undo decisions, the
 * at-rest chip and overflow menu route through the typed Undo/Ignore/Keep callbacks.
 */
@Composable
private fun TrackLine(
    track: ReviewChangesTrackRowUiModel,
    onUndo: () -> Unit,
    onKeep: () -> Unit,
    onIgnore: () -> Unit,
) {
    // The title column takes the free width, and the badges, chip or buttons that follow keep
    // their natural size at the end of the row.
    val spacing = TangleDesignSystem.spacing
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(spacing.space8),
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            TangleText(
                text = track.title,
                style = TangleDesignSystem.typography.titleSmall,
                color = if (track.present) {
                    DesignColors.DarkTheme.DarkPrimary.tone1
                } else {
                    DesignColors.DarkTheme.DarkPrimary.tone8
                },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The artist line is omitted entirely when artist is null, leaving the title alone in
            // the column.
            track.artist?.let { artist ->
                TangleText(
                    text = artist,
                    style = TangleDesignSystem.typography.labelMedium,
                    color = DesignColors.DarkTheme.DarkPrimary.tone6,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Undo decisions count only when canUndo is set; otherwise decision is null, and the track
        // shows at most its operation badge and none of the branches below.
        val decision = track.actions?.takeIf { it.canUndo }
        // The operation badge shows when there is no decision or when the decision keeps a chip at
        // rest. A null operationLabel shows no badge in either case.
        track.operationLabel?.takeIf { decision == null || decision.showsChipAtRest }?.let { operation ->
            TangleBadge(label = operation, size = TangleBadgeSize.XSmall)
        }
        decision?.let { ui ->
            when {
                ui.undone || ui.ignored -> {
                    TangleBadge(
                        label = if (ui.ignored) SyncResolveUtils.ignoredWord() else SyncResolveUtils.undoneStatus(ui.willIgnore),
                        size = TangleBadgeSize.XSmall,
                    )
                    // Once a track is undone or ignored, Keep is the only action offered, sent
                    // through onKeep.
                    TangleButton(
                        text = SyncResolveUtils.keepLabel(),
                        onClick = onKeep,
                        modifier = Modifier.compactHitArea().testTag(TestTags.syncKeep(track.key)),
                        size = TangleButtonSize.ExtraSmall,
                        appearance = TangleButtonAppearance.Tonal,
                        tone = TangleButtonTone.Neutral,
                        leadingIcon = null,
                        trailingIcon = null,
                        maxLines = 1,
                    )
                }
                ui.showsMenu -> {
                    // The menu-open flag is remembered per track key, so a different key starts
                    // with a closed menu. Each menu action closes the menu before calling out, and
                    // dismissing closes it without an action.
                    var expanded by remember(track.key) { mutableStateOf(false) }
                    SyncReviewMoreActionsButton(
                        actionName = track.title,
                        itemName = track.key,
                        showMenu = expanded,
                        onOpenMenu = { expanded = true },
                        canIgnore = ui.canIgnore,
                        onUndo = {
                            expanded = false
                            onUndo()
                        },
                        onIgnore = {
                            expanded = false
                            onIgnore()
                        },
                        onDismiss = { expanded = false },
                    )
                }
                ui.showsChipAtRest -> {
                    SyncReviewUndoChip(
                        label = track.operationLabel ?: SyncResolveUtils.changeWord(),
                        itemName = track.title,
                        tag = track.key,
                        onClick = onUndo,
                        modifier = Modifier.compactHitArea(),
                    )
                }
            }
        }
    }
}
