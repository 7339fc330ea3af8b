package com.velnoro.p3.ui.shell.sidebar

import com.velnoro.app.ui.shell.sidebar.SidebarExpansionState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.velnoro.p3.ui.designsystem.components.tangleLazyListVerticalScrollbar
import com.velnoro.p3.ui.designsystem.components.tangleVerticalScrollbar

/**
 * Supplies the collapsible-sidebar state to any descendant screen.
 *
 * Defaults to null when no sidebar state has been provided.
 */
public val LocalSidebarState: ProvidableCompositionLocal<SidebarExpansionState?> =
    compositionLocalOf { null }

/**
 * Used only as the end padding of the lazy list's scrollbar.
 */
private val SidebarWidth: Dp = 36.dp

/**
 * When [selected] is `true` and the sidebar is not already expanded, expands it (if a
 * [LocalSidebarState] is present) and scrolls the returned modifier's content into view.
 *
 * Does nothing while the sidebar is already expanded.
 */
@Composable
public fun rememberSidebarSelectionBringIntoView(selected: Boolean): Modifier {
    // Remembered so the modifier returned on each recomposition keeps pointing at the same
    // requester.
    val requester = remember { BringIntoViewRequester() }
    val sidebarState = LocalSidebarState.current
    // Keyed on selection and the provided state only, so later changes to isExpanded do not
    // relaunch the effect. A relaunch cancels a scroll still in progress.
    LaunchedEffect(selected, sidebarState) {
        // A missing sidebar state counts as not expanded, so the item is still scrolled into view
        // even though there is nothing to expand.
        if (selected && sidebarState?.isExpanded != true) {
            sidebarState?.isExpanded = true
            // This suspends until the scroll completes. It only has a target if the returned
            // modifier is attached to the item.
            requester.bringIntoView()
        }
    }
    return Modifier.bringIntoViewRequester(requester)
}

/**
 * The sidebar body's shared scroll container.
 *
 * Draws the "tangle" scrollbar for [state] while the area is hovered and there is
 * something to scroll.
 */
@Composable
public fun SidebarScrollArea(modifier: Modifier = Modifier, state: ScrollState = rememberScrollState(), content: @Composable () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    // Hover is tracked so the handle appears only while the pointer is over the area.
    val isHovered by interactionSource.collectIsHoveredAsState()
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .hoverable(interactionSource = interactionSource)
            .tangleVerticalScrollbar(state, showScrollbar = isHovered && state.maxValue > 0)
    ) {
        // Pin the scrolled content to the available width.
        Box(modifier = Modifier.width(this.maxWidth).verticalScroll(state)) {
            content()
        }
    }
}

/**
 * Lazy-list counterpart to [SidebarScrollArea] for the screens whose sidebar scrolls via a
 * [LazyColumn]. [contentPadding] is passed straight through to the [LazyColumn].
 */
@Composable
public fun SidebarLazyScrollArea(
    state: LazyListState,
    contentPadding: PaddingValues,
    modifier: Modifier = Modifier,
    content: LazyListScope.() -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    LazyColumn(
        modifier = modifier
            .fillMaxWidth()
            .hoverable(interactionSource = interactionSource)
            .tangleLazyListVerticalScrollbar(
                state = state,
                showHandle = isHovered && (state.canScrollForward || state.canScrollBackward),
                contentPaddingEnd = SidebarWidth
            ),
        state = state,
        contentPadding = contentPadding,
        content = content
    )
}
