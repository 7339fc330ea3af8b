package com.velnoro.app.ui.shell.sidebar

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens
import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel
import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel.SidebarItem
import kotlinx.coroutines.delay

/**
 * The default provides a factory whose action does nothing, so reading this without a provider is
 * harmless.
 */
public val LocalSidebarAction: ProvidableCompositionLocal<() -> () -> Unit> =
        staticCompositionLocalOf { { {} } }

/**
 * Null means no sidebar state is provided; rows then treat themselves as not visible and not
 * populating.
 */
public val LocalSidebarStyle: ProvidableCompositionLocal<SidebarState.Ready?> =
        staticCompositionLocalOf { null }

@Composable
private fun SidebarSourceRootRow(
    value: SidebarSourceGroup,
    sourceIndex: SidebarSourceIndex,
    index: Boolean,
    onItemClick: (SidebarAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    val sidebarState = LocalSidebarStyle.current
    val sourceId = value.source.id
    val animateNewRoots = sourceIndex.animateNewRoots
    // A root that was already seen, or shown without entry animation, starts expanded.
    var expanded by remember { mutableStateOf(sourceIndex.seenSourceIds.contains(sourceId) || !sourceIndex.animateNewRoots) }
    // Runs once per source and animation setting: records the id as seen so a later recomposition
    // starts expanded, then triggers the enter animation.
    LaunchedEffect(sourceId, animateNewRoots) {
        sourceIndex.seenSourceIds.add(value.source.id)
        expanded = true
    }
    val isVisible = sidebarState?.isItemVisible(sourceId) ?: false
    val isPopulating = sidebarState?.isPopulating() ?: false
    // Re-runs when linkage, emptiness, visibility or populating state changes, so the pending mark
    // clears only once the row qualifies.
    LaunchedEffect(sourceId, value.source.isLinked(), value.children.isEmpty(), isVisible, isPopulating) {
        if (!isUnfiltered(value.children, isVisible, isPopulating)) {
            return@LaunchedEffect
        }
        // The 200 ms wait matches the enter animation, so the source stays pending until the row
        // has finished expanding.
        delay(200L)
        sourceIndex.pendingSourceIds.remove(value.source.id)
    }
    AnimatedVisibility(
            visible = expanded,
            modifier = modifier,
            enter = expandVertically(
                            animationSpec = tween(200, 0, MotionTokens.MotionAliases.Curves.emphasizedEasing))
                    .plus(fadeIn(animationSpec = tween(200, 0, MotionTokens.MotionAliases.Curves.emphasizedEasing))),
            content = {
                sourceRootRow(value, index, onItemClick, this)
            })
}

private fun animatedItemModifier(scope: LazyItemScope): Modifier {
    val easing = MotionTokens.MotionAliases.Curves.emphasizedEasing
    return with(scope) {
        Modifier.animateItem(
                fadeInSpec = tween(durationMillis = 200, easing = easing),
                placementSpec = tween(durationMillis = 200, easing = easing),
                fadeOutSpec = tween(durationMillis = 200, easing = easing))
    }
}

private fun sourceKey(id: String): String {
    return "source:$id"
}

/**
 * Child keys embed the source id, so equal child ids under different sources stay distinct
 * lazy-list keys.
 */
private fun childKey(sourceId: String, childId: String): String {
    return "source:$sourceId/child:$childId"
}

/**
 * Items before the first MetricSourceItem have no group to join and are dropped; each later item
 * joins the most recent source.
 */
private fun groupSourceEntries(items: List<SidebarItem>): List<SidebarSourceGroup> {
    val list = ArrayList<Pair<SidebarItem.MetricSourceItem, MutableList<SidebarItem>>>()
    for (sidebarItem in items) {
        if (sidebarItem is SidebarItem.MetricSourceItem) {
            list.add(sidebarItem to ArrayList())
        } else {
            list.lastOrNull()?.second?.add(sidebarItem)
        }
    }
    val arrayList = ArrayList<SidebarSourceGroup>(list.size)
    for (pair in list) {
        val first = pair.component1()
        arrayList.add(SidebarSourceGroup(first, pair.component2().toList()))
    }
    return arrayList
}

/**
 * Output follows the order of keys; a key matched by neither the list items nor the tree is
 * skipped, and duplicate keys yield duplicate entries.
 */
internal fun resolveSidebarItems(
    keys: List<String>,
    listItems: List<ShellSidebarListItem>,
    model: SidebarUiModel,
): List<SidebarEntry> {
    if (keys.isEmpty()) {
        return emptyList()
    }
    val set = keys.toSet()
    // If several list items share an id, the last one is kept.
    val associateBy = listItems.filter { set.contains(it.id) }.associateBy { it.id }
    val associateBy2 =
            model.side.asSequence()
                    .flatMap { toSequence(it) }
                    .filter { isFilterSelected(set, it) }
                    .associateBy { it.id }
    val arrayList = ArrayList<SidebarEntry>()
    for (str in keys) {
        val listItem = associateBy[str]
        // A list item wins over a tree item with the same id.
        val listEntry =
                if (listItem != null)
                        SidebarEntry.ListEntry(listItem)
                else
                        associateBy2[str]?.let { SidebarEntry.TreeEntry(it) }
        if (listEntry != null) {
            arrayList.add(listEntry)
        }
    }
    return arrayList
}

private fun isLeafItem(value: SidebarItem?): Boolean {
    return value is SidebarItem.DropItem ||
            value is SidebarItem.ExpandableItem ||
            value is SidebarItem.IdleItem
}

@Composable
private fun PinnedSidebarSection(
    items: List<SidebarEntry>,
    isPinned: (String) -> Boolean,
    onItemClick: (SidebarAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Enables scroll ownership for everything in the pinned section.
    CompositionLocalProvider(LocalScrollOwnerEnabled provides true) {
        pinnedSection(modifier, items, isPinned, onItemClick)
    }
}
