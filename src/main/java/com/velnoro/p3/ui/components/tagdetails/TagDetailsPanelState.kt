package com.velnoro.p3.ui.components.tagdetails

import com.velnoro.p3.domain.core.Tag

/**
 * UI state model for the TagDetailsPanel component.
 */
data class TagDetailsPanelState(
    val loading: Boolean = false,
    val error: String? = null,
    val selectedTag: Tag? = null,
    val linkedTags: List<Tag> = emptyList(),
    val tracks: List<Any> = emptyList(),
    val tracksLoading: Boolean = false,
    val trackStats: TagDetailsTrackStats? = null,
    val selectedRowKeys: Set<String> = emptySet(),
    val actionValue: String = "Actions",
    val renameAction: RenameActionUi = RenameActionUi()
)
