/*
 * Immutable state for a tag menu, with helpers that test tag membership by association key rather
 * than by object equality.
 */
package com.velnoro.p3.ui.menus.tagmenu

import com.velnoro.p3.domain.core.Tag

data class TagMenuUiState(
    val allTags: List<Tag> = emptyList(),
    val currentTags: List<Tag> = emptyList(),
    val initialCurrentTags: List<Tag>? = null,
    val category: TagCategory = TagCategory.All,
    val openRevision: Int = 0,
    val searchText: String = "",
    val isLoading: Boolean = false,
    val error: String? = null,
    val isFilterMode: Boolean = false,
) {
    /**
     * Falls back to currentTags only while initialCurrentTags is null, so a stored initial
     * snapshot takes precedence.
     */
    private val effectiveTags: List<Tag>
        get() = initialCurrentTags ?: currentTags

    fun hasCurrentTag(tag: Tag): Boolean =
        currentTags.any { areAssociated(it, tag) }

    fun hasEffectiveTag(tag: Tag): Boolean =
        effectiveTags.any { areAssociated(it, tag) }
}
