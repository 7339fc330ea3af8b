/*
 * Builds the track list for a tag merge menu: for each given tag it queries the repository with a
 * one-tag filter and streams one UI row per track. Rows are kept by track id in insertion order,
 * so a track found under several tags is emitted once, then re-emitted only when a later tag adds
 * a new source tag. A failed query is logged and skipped, and the remaining tags still load. Tag
 * expansion and the tag state come from the suggestion cache.
 */
package com.velnoro.p3.ui.menus

import arrow.core.Either
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.images.ImageItemFactory
import com.velnoro.p3.domain.filtering.AllTagsFilter
import com.velnoro.p3.domain.filtering.AndFilter
import com.velnoro.p3.domain.filtering.LogicalOperator
import com.velnoro.p3.logging.AppLogger
import com.velnoro.p3.ui.tags.TagSuggestionCache
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow

class TagMenuController(
    private val trackRepository: TagRepository,
    private val tagsStore: TagSuggestionCache,
) {
    private val tagsFlow: StateFlow<Map<String, List<Tag>>> = tagsStore.tags

    fun filterTags(tags: List<Tag>): List<Tag> = tagsStore.expandWithSiblings(tags)

    fun observeMergedTracks(tags: List<Tag>): Flow<MergeTrackUi> =
        flow {
            // Created inside the flow builder, so each collection starts with no known tracks.
            val mergedById = LinkedHashMap<Long, MergeTrackUi>()

            // Emits a new track, or re-emits a known one only when merging adds new source tags.
            suspend fun emitMerged(
                mergedById: LinkedHashMap<Long, MergeTrackUi>,
                collector: FlowCollector<MergeTrackUi>,
                id: Long,
                track: MergeTrackUi,
            ) {
                val existingTrack = mergedById[id]
                if (existingTrack == null) {
                    mergedById[id] = track
                    collector.emit(track)
                } else {
                    // distinctBy keeps the first entry per key; existing [A] plus new [A] stays
                    // size 1 and emits nothing, while new [B] gives [A, B] and an emit.
                    val merged = (existingTrack.sourceTags + track.sourceTags).distinctBy { TagKeys.keyOf(it) }
                    // Existing tags are already distinct, so the size grows only when a new key
                    // was added.
                    if (merged.size != existingTrack.sourceTags.size) {
                        val updated = existingTrack.copy(sourceTags = merged)
                        mergedById[id] = updated
                        collector.emit(updated)
                    }
                }
            }

            // Tags are queried one after another; all rows from one tag are emitted before the
            // next tag's query.
            for (tag in tags) {
                val filter = buildTagFilter(tag)
                when (val result = trackRepository.getAllTracks(filter)) {
                    is Either.Left ->
                        AppLogger.logger().log("MergeDialogController") {
                            errorMessage(tag, result)
                        }

                    is Either.Right -> {
                        for (track in result.value) {
                            val id = track.id.toLong()
                            // Each row starts with only the current tag, and emitMerged widens it
                            // later. The artist falls back to "Unknown" when the track lists none.
                            val ui =
                                MergeTrackUi(
                                    id = id.toString(),
                                    title = track.details.title,
                                    artist = track.details.artists.firstOrNull()?.name ?: "Unknown",
                                    sourceTags = listOf(tag),
                                    cover = ImageItemFactory.create(track, tag.source.source),
                                    sourceTypes = track.sources.mapTo(LinkedHashSet()) { it.source.type },
                                )
                            // Passes the flow's own collector so emitMerged can emit into this
                            // flow.
                            emitMerged(mergedById, this, id, ui)
                        }
                    }
                }
            }
        }

    /**
     * Wraps a single AllTagsFilter on the tag's key in an AND group, so the group adds no
     * condition beyond it.
     */
    private fun buildTagFilter(tag: Tag): AndFilter =
        AndFilter(
            listOf(
                AllTagsFilter(
                    track = "tagOrPlaylist",
                    tags = listOf(TagKeys.keyOf(tag)),
                ),
            ),
            LogicalOperator.AND,
        )

    /**
     * Combines the tag name with the Left value for the log line.
     */
    private fun errorMessage(
        tag: Tag,
        left: Either.Left<*>,
    ): String = "Error loading tracks for tag ${tag.name}: ${left.value}"
}
