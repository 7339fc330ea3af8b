/*
 * Sorts tags for display, with removable ones first and selected ones in selection order.
 */
package com.velnoro.p3.ui.menus.tagmenu

import com.velnoro.p3.domain.core.Tag

// Orders by rank, then by position in selectedTags, then by name, then by original position.
fun sortTags(
    tags: List<Tag>,
    selectedTags: List<Tag>,
    isRemovable: (Tag) -> Boolean,
): List<Tag> {
    // On duplicate keys toMap keeps the later index; unselected tags get Int.MAX_VALUE below and
    // follow the selected ones.
    val selectedOrder = selectedTags
        .mapIndexed { index, tag -> tag.associationKey to index }
        .toMap()

    fun tagRank(tag: Tag): Int = when {
        // Non-removable tags rank 1 when canAddTracks holds, otherwise 2.
        isRemovable(tag) -> 0
        (if (isRemovable(tag)) tag.capabilities.canRemoveTracks else tag.capabilities.canAddTracks) -> 1
        else -> 2
    }

    return tags.withIndex()
        .sortedWith(
            compareBy<IndexedValue<Tag>> { tagRank(it.value) }
                .thenBy { selectedOrder[it.value.associationKey] ?: Int.MAX_VALUE }
                .thenBy { it.value.name.lowercase() }
                .thenBy { it.index },
        )
        .map { it.value }
}
