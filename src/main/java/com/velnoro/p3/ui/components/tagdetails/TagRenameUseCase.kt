/*
 * Validates a new tag name and applies it through the repository, returning a RenameOutcome. The
 * name is trimmed and checked for blankness, for equality with the current name and for
 * case-insensitive clashes with other tags. The tag's source state is then chosen before the
 * repository update.
 */
package com.velnoro.p3.ui.components.tagdetails

import arrow.core.Either

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.TagSource
import com.velnoro.p3.domain.core.TagTrackMapper

class TagRenameUseCase(private val repository: TagRepository) {
    suspend fun renameTag(tag: Tag, newName: String): RenameOutcome {
        val trimmed = newName.trim()
        // Whitespace-only input such as "   " trims to empty and is rejected before any repository
        // call.
        if (trimmed.isBlank()) return RenameOutcome.Invalid("Tag name cannot be empty")
        if (trimmed == tag.name) return RenameOutcome.Unchanged

        val optimisticTag = tag.copy(name = trimmed)

        // Validate duplicates
        val allTags = repository.loadTags().let { result ->
            when (result) {
                is Either.Right -> result.value
                is Either.Left -> emptyList()
            }
        }
        // Another tag named "Rock" blocks a rename to "rock", and the tag's own id is excluded. A
        // failed load yields no tags, so this check then passes.
        if (allTags.any { it.id != tag.id && it.name.equals(trimmed, ignoreCase = true) }) {
            return RenameOutcome.Invalid("Tag with name '$trimmed' already exists")
        }

        // A pending rename whose new name equals the mapper key goes back to Active with the same
        // source, id and metadata.
        val updated = when (val state = tag.source) {
            is TagSource.PendingRename if trimmed == TagTrackMapper.keyFor(tag) -> {
                tag.copy(
                    source = TagSource.Active(state.source, state.id, state.metadata),
                    name = trimmed
                )
            }
            else -> {
                // Tangle-sourced tags and tags still pending creation only take the new name; tags
                // from other sources are marked PendingRename.
                if (tag.source.source is Source.Tangle || tag.source is TagSource.PendingCreation) {
                    tag.copy(name = trimmed)
                } else {
                    val newKey = TagTrackMapper.keyFor(tag)
                    tag.copy(
                        source = TagSource.PendingRename(
                            source = tag.source.source,
                            id = tag.source.id,
                            newName = trimmed,
                            newKey = newKey,
                            metadata = tag.source.metadata
                        ),
                        name = trimmed
                    )
                }
            }
        }

        // The outcome reports the tag that was written, once the update has succeeded.
        if (repository.updateTag(updated) is Either.Left) {
            return RenameOutcome.Invalid("Failed to rename tag")
        }
        // optimisticTag keeps the original source with the new name, while updated carries any
        // changed source state.
        return RenameOutcome.Renamed(optimisticTag, updated)
    }
}
