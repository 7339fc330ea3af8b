package com.velnoro.p3.ui.screens.tags

import com.velnoro.p3.data.preferences.ColumnSpec
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagSource
import com.velnoro.p3.domain.filtering.FilterNode
import com.velnoro.p3.domain.sort.SortState

/**
 * The user interface state of the tags screen.
 *
 * @property searchQuery The text typed by the user in the search field.
 * @property debouncedQuery The debounced search string.
 * @property queryStats Statistics text for the current query.
 * @property allTags The list of all [Tag] objects.
 * @property sortState The current sort state.
 * @property combinedFilter The active combined filter, if any.
 * @property columnSpecs The column specifications.
 * @property selectedTagRefs The currently selected tags.
 * @property hasAnyTagsInDb Whether the database holds any tags, or `null`.
 */
data class TagsScreenUiState(
    val searchQuery: String = "",
    val debouncedQuery: String = "",
    val queryStats: String = "",
    val allTags: List<Tag> = emptyList(),
    val sortState: SortState = SortState(),
    val combinedFilter: FilterNode? = null,
    val columnSpecs: List<ColumnSpec> = emptyList(),
    val selectedTagRefs: Set<TagSource> = emptySet(),
    val hasAnyTagsInDb: Boolean? = null
)
