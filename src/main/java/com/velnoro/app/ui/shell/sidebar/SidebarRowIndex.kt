package com.velnoro.app.ui.shell.sidebar

import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateSetOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.snapshots.SnapshotStateSet
import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel

/**
 * Source groups of the sidebar tree together with a snapshot cache of their children.
 * [childrenFor] reads from the snapshot cache on each call, so cache updates
 * are reflected on the next composition pass.
 */
@Stable
internal class SidebarRowIndex(
    val groups: List<SidebarSourceGroup>,
    val cachedChildren: SnapshotStateMap<String, List<SidebarUiModel.SidebarItem>>,
    @Suppress("UnusedPrivateProperty") val seenSourceIds: SnapshotStateSet<String>,
    @Suppress("UnusedPrivateProperty") val animateNewRoots: Boolean,
    /** Sources added while the tree populates, until their row has shown. */
    val pendingSourceIds: SnapshotStateSet<String> = mutableStateSetOf(),
) {
    /**
     * Returns the children for [group] at read time.
     * Uses the passed [group]'s own children first, falling back to the snapshot cache
     * when those are empty.
     */
    fun childrenFor(group: SidebarSourceGroup): List<SidebarUiModel.SidebarItem> =
        if (!group.source.expanded) {
            // Closed sources never list children here, even if cached.
            emptyList()
        } else {
            // Empty own children fall back to the cache, so a reload that clears them keeps the
            // last known list.
            group.children.takeIf { it.isNotEmpty() }
                ?: cachedChildren[group.source.id].orEmpty()
        }

    /** Returns the row id for a given semantic [key], or null when no group or child has it. */
    fun findRowId(key: String): String? {
        // First matching group wins; a key shared by several groups resolves to the earliest.
        return groups.firstNotNullOfOrNull { group ->
            val itemKey = group.source.id
            when {
                itemKey == key -> sourceKey(itemKey)
                childrenFor(group).any { it.id == key } -> childKey(itemKey, key)
                else -> null
            }
        }
    }

    /**
     * Fixed order: workspace, optional pinned, sources header, groups each followed by their
     * children, optional captured, filters.
     */
    fun buildRowIds(pinned: Boolean, captured: Boolean): List<String> = buildList {
        add("workspace")
        if (pinned) add("pinned")
        add("sources-header")
        // Placeholder row keeps the sources section non-empty when there are no groups.
        if (groups.isEmpty()) add("sources-empty")
        groups.forEach { group ->
            add(sourceKey(group.source.id))
            childrenFor(group).forEach { item ->
                add(childKey(group.source.id, item.id))
            }
        }
        if (captured) add("captured")
        add("filters")
    }
}
