/*
 * Builds the compact header that sits above a track list. CompactTrackPageHeader works out a
 * title, writes it back into ContextBarState, and stacks three parts: either a caller-supplied top
 * bar or the platform top bar with sort and select actions, then a collapsing block with the large
 * title, an optional shared-list strip, and a search and filter area. All three parts read one
 * shared titleState, and the actions and the search area disappear while uiModel.isGraph is true.
 * CompactAnimatedFilterBar remembers the last filter content so the bar can still draw it while it
 * animates away.
 */
package com.velnoro.app.ui.shell.compact.explore

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.LocalReduceMotion
import com.velnoro.p3.ui.designsystem.tokens.enterTransition
import com.velnoro.p3.ui.designsystem.tokens.exitTransition
import com.velnoro.player.ui.shell.compact.CollapsingTitleEffect
import com.velnoro.player.ui.shell.compact.CompactFiltersButton
import com.velnoro.player.ui.shell.compact.CompactListPendingSync
import com.velnoro.player.ui.shell.compact.CompactPlatform
import com.velnoro.player.ui.shell.compact.CompactPlatformLargeTitle
import com.velnoro.player.ui.shell.compact.CompactPlatformTopBar
import com.velnoro.player.ui.shell.compact.CompactTopBarAction
import com.velnoro.player.ui.shell.compact.CompactTopBarTextAction
import com.velnoro.player.ui.shell.compact.LocalCompactPlatform
import com.velnoro.player.ui.shell.compact.collapsingHeaderLayout
import com.velnoro.player.ui.shell.compact.describePendingSync
import com.velnoro.app.ui.shell.compact.library.LibraryIcons
import com.velnoro.ui.shell.compact.select.selectionSubtitle
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListRowKind
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListStrip

/**
 * A static local whose default is null, so a composable that reads it outside any provider gets
 * null rather than an error; changing the provided value recomposes the whole provided subtree
 * instead of tracking individual reads.
 */
internal val LocalContextBarState: ProvidableCompositionLocal<ContextBarState?> = staticCompositionLocalOf { null }

/**
 * Only the Ios value returns true, so every other platform hides the Select text action and gets
 * the longer "Sort and select" label.
 */
fun isIosPlatform(platform: CompactPlatform): Boolean = platform == CompactPlatform.Ios

/**
 * For example, "Road Trip" becomes "Road Trip, list details"; the same label is used for the title
 * in the top bar and in the large title.
 */
fun listDetailsContentDescription(title: String): String = "$title, list details"

/**
 * Header above the track list: the platform top bar (or [customTopBar]), the collapsing large title with an
 * optional shared-list strip, and the search / filter area, which is hidden while the graph is shown.
 */
@Composable
internal fun CompactTrackPageHeader(
    contextState: ContextBarState,
    uiModel: CompactContextBarUiModel,
    onEvent: (ExploreAction) -> Unit,
    onTitleClick: () -> Unit,
    onSort: (() -> Unit)? = null,
    onSelect: (() -> Unit)? = null,
    searchField: @Composable () -> Unit,
    filterContent: (@Composable () -> Unit)?,
    customTopBar: (@Composable () -> Unit)?,
    modifier: Modifier = Modifier
) {
    val spacing = TangleDesignSystem.spacing
    // An explicit contextState.title takes priority; otherwise null parts are dropped and the rest
    // are joined with the suffix first, so suffix "My" and title "Mix" give "My Mix", and two
    // nulls give an empty string.
    val title = contextState.title ?: listOfNotNull(uiModel.titleSuffix, uiModel.title)
        .joinToString(" ")
    // SideEffect runs only after a composition succeeds, so the state records the title that was
    // actually shown rather than one from a composition that was abandoned.
    SideEffect { contextState.updateResolvedTitle(title) }
    val titleState = contextState.titleState
    // This single titleState drives the top bar, the large title and collapsingHeaderLayout, so
    // all three must receive the same instance.
    CollapsingTitleEffect(titleState)
    val reduceMotion = LocalReduceMotion.current
    // It starts equal to the current isGraph, so if the page first appears with the graph hidden,
    // nothing expands. Traced: false to true collapses the title, true to false expands it, and a
    // first launch with false does nothing.
    var wasGraph by remember { mutableStateOf(uiModel.isGraph) }
    // Collapse the title when the graph opens, expand it again once the graph is left.
    LaunchedEffect(uiModel.isGraph) {
        if (uiModel.isGraph) {
            titleState.collapse()
        } else if (wasGraph) {
            titleState.expand()
        }
        // It is updated after acting, so the next change of the key is compared with this value.
        wasGraph = uiModel.isGraph
    }
    val titleClickLabel = listDetailsContentDescription(title)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(DesignColors.contrastPrimary.surfaceColors.tone1)
            .testTag("compact-track-page-header"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A custom top bar replaces the whole platform bar, including back navigation, the
        // collapsing top-bar title and the sort and select actions.
        if (customTopBar != null) {
            Box(
                Modifier.padding(horizontal = spacing.space16, vertical = spacing.space8),
                contentAlignment = Alignment.TopStart
            ) {
                customTopBar()
            }
        } else {
            CompactPlatformTopBar(
                title = title,
                backLabel = contextState.backLabel,
                onBack = contextState.onBack,
                titleState = titleState,
                onTitleClick = onTitleClick,
                titleClickLabel = titleClickLabel,
                trailingContent = {
                    AnimatedVisibility(
                        visible = !uiModel.isGraph,
                        enter = if (reduceMotion) EnterTransition.None
                        else fadeIn(tween(120)) + scaleIn(tween(120), initialScale = 0.8f),
                        exit = if (reduceMotion) ExitTransition.None
                        else fadeOut(tween(120)) + scaleOut(tween(120), targetScale = 0.8f),
                    ) {
                        val platform = LocalCompactPlatform.current
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Select is shown only on iOS and only when a callback is given; on
                            // other platforms the sort button's description advertises selection
                            // instead.
                            if (onSelect != null && isIosPlatform(platform)) {
                                CompactTopBarTextAction(
                                    label = "Select",
                                    onClick = onSelect,
                                    testTag = "compact-track-page-select",
                                    contentDescription = "Select tracks"
                                )
                            }
                            // When onSort is null, tapping the sort icon falls back to
                            // onTitleClick.
                            CompactTopBarAction(
                                icon = LibraryIcons.sort,
                                contentDescription = if (isIosPlatform(platform)) "Sort" else "Sort and select",
                                onClick = onSort ?: onTitleClick,
                                testTag = "compact-track-page-options"
                            )
                        }
                    }
                },
            )
        }
        // collapsingHeaderLayout ties this block's layout to titleState, so the large title, strip
        // and search area collapse together as the title does.
        Column(
            modifier = Modifier.fillMaxWidth().collapsingHeaderLayout(titleState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            val pageInfo = contextState.pageInfo
            // If selectionSubtitle returns null there is no subtitle at all, even for a shared
            // list; otherwise the sharer label is appended after a middle dot, so "base" becomes
            // "base · label".
            val subtitle = selectionSubtitle(pageInfo.trackCount, uiModel.selection)?.let { base ->
                uiModel.sharedList?.let { "$base \u00b7 ${it.sharedByLabel}" } ?: base
            }
            val pendingSync = pageInfo.pendingSync
            // Only a Deletion pending sync draws the strikethrough, but any non-null pending sync
            // gets an accessibility label from describePendingSync.
            CompactPlatformLargeTitle(
                title = title,
                subtitle = subtitle,
                titleState = titleState,
                onTitleClick = onTitleClick,
                titleClickLabel = titleClickLabel,
                titleTestTag = "compact-track-page-title",
                showDeletedStrikethrough = pendingSync == CompactListPendingSync.Deletion,
                pendingSyncAccessibilityLabel = pendingSync?.let { describePendingSync(it) }
            )
            // The strip is shown only for shared lists, and tapping it always opens the Sharing
            // row kind.
            uiModel.sharedList?.let { sharedList ->
                SharedListStrip(
                    model = sharedList.strip,
                    onClick = { onEvent(ExploreAction.OpenSharedListRow(SharedListRowKind.Sharing)) },
                    modifier = Modifier.padding(
                        start = spacing.space16,
                        end = spacing.space16,
                        bottom = spacing.space8
                    ),
                )
            }
            // Search, the filters button, the filter bar and the summary are hidden together while
            // the graph is shown, using the design-token transitions rather than the 120 ms fade
            // and scale used for the top-bar actions.
            AnimatedVisibility(
                visible = !uiModel.isGraph,
                enter = enterTransition(reduceMotion),
                exit = exitTransition(reduceMotion),
            ) {
                Column {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = spacing.space16, end = spacing.space16, bottom = spacing.space8),
                        horizontalArrangement = Arrangement.spacedBy(spacing.space8),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) lets the search field take whatever width the filters button
                        // leaves in the row.
                        Box(modifier = Modifier.weight(1f).testTag("compact-track-page-search")) {
                            searchField()
                        }
                        if (uiModel.showFiltersButton) {
                            CompactFiltersButton(
                                activeCount = uiModel.activeFilterCount,
                                onClick = { onEvent(ExploreAction.ToggleFilters) },
                                testTag = "compact-track-page-filters"
                            )
                        }
                    }
                    // When filterContent becomes null, the bar animates out instead of
                    // disappearing at once.
                    CompactAnimatedFilterBar(filterContent, reduceMotion)
                    // The list id is passed along with the ui model and event handler so the
                    // summary can dispatch actions for this list.
                    ExploreFilterSummary(
                        uiModel,
                        onEvent,
                        Modifier.padding(start = spacing.space16, end = spacing.space16, bottom = spacing.space8),
                        pageInfo.listId
                    )
                }
            }
        }
    }
}

/**
 * Shows optional filter content with enter and exit animations, following reduceMotion, and keeps
 * the last content so it can still be drawn while the bar animates out.
 */
@Composable
internal fun CompactAnimatedFilterBar(
    content: (@Composable () -> Unit)?,
    reduceMotion: Boolean,
    modifier: Modifier = Modifier
) {
    // Keeps the last content so it can still be drawn while the bar animates out.
    val slot = remember { ContentSlot() }
    // Only non-null content overwrites the slot, so after content turns null the previous lambda
    // is still there for the exit animation to draw.
    if (content != null) {
        slot.content = content
    }
    // Visibility follows the current content, not the slot, so the exit starts as soon as the
    // caller passes null.
    AnimatedVisibility(
        visible = content != null,
        modifier = modifier.fillMaxWidth(),
        enter = enterTransition(reduceMotion),
        exit = exitTransition(reduceMotion),
    ) {
        // Before any content has ever been supplied the slot is empty, so nothing is drawn.
        slot.content?.invoke()
    }
}
