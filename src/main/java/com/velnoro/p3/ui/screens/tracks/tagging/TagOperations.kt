package com.velnoro.p3.ui.screens.tracks.tagging

import arrow.core.getOrElse
import com.velnoro.p3.domain.core.CreationTarget
import com.velnoro.p3.domain.core.PlaylistEntryRef
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.TagType

/**
 * Thin wrapper that keeps tagging screens off the repository's result types.
 */
class TagOperations(
    private val repository: TagRepository
) {
    /**
     * @brief Create a new tag; yields an empty list when creation fails.
     */
    suspend fun createTags(
        name: String,
        sources: List<Source>,
        tagType: TagType,
        targets: List<CreationTarget>
    ): List<Tag> = repository
        .createNewTag(
            name = name,
            correspondingTrackSources = sources,
            tagType = tagType,
            targets = targets
        )
        .getOrElse { emptyList() }

    /**
     * @brief Update the tag with the given id using the given label and data.
     */
    suspend fun updateTag(tagId: Long, label: String, detail: Tag) {
        // The label is passed alongside the detail, so the two are given separately.
        repository.updateTag(tagId = tagId, label = label, detail = detail)
    }

    /**
     * @brief Apply tag to one track.
     */
    suspend fun tagTrack(trackId: Long, tag: Tag) {
        // The entry reference carries no playlist position, and both optional arguments are left
        // null.
        repository.tagEntries(listOf(PlaylistEntryRef(trackId, null)), tag, null, null)
    }
}
