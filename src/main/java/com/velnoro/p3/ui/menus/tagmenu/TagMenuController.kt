/*
 * Drives a tag menu for one track or a bulk set of tracks, exposing a StateFlow of TagMenuUiState
 * alongside a private set of tag keys that counts as the assigned tags. submitSelection opens the
 * menu: it resets the state, loads the tags already on the track or tracks, records their keys and
 * publishes them with their linked siblings. toggleTag flips one tag: it edits the key set and the
 * visible list first, then writes through TagRepository, and restores the previous keys if a write
 * fails. Repository work runs in coroutines on the given scope, so the key set only reflects
 * loaded tags once submitSelection's coroutine has finished.
 */
package com.velnoro.p3.ui.menus.tagmenu

import arrow.core.Either
import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.domain.core.PlaylistEntryRef
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.logging.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TagMenuController(
    private val tagRepository: TagRepository,
    private val scope: CoroutineScope,
    private val analytics: AnalyticsTracker
) {

    private companion object {
        val logger: AppLogger
            get() = AppLogger.getInstance()
    }

    private val _uiState = MutableStateFlow(TagMenuUiState())
    val uiState: StateFlow<TagMenuUiState> = _uiState.asStateFlow()

    /**
     * Keys from tagKey for the tags treated as assigned. submitSelection replaces the set,
     * toggleTag edits it, and a failed write restores it. It is not a flow, so the UI only sees it
     * through currentTags.
     */
    private var selectedTagKeys = emptySet<String>()

    /**
     * Combines source type name, source id and tag id, so equal tag ids from different sources
     * stay distinct. For example, type X, source "a" and tag 5 give "X:a:5".
     */
    private fun tagKey(tag: Tag): String =
        "${tag.source.source.type.name}:${tag.source.source.id}:${tag.id}"

    /**
     * An unlinked tag returns only itself. Otherwise the result is the selected tag first, then
     * the repository's siblings from the first emission (empty if there is none), then tags in
     * allTags with the same linkGroupId, deduplicated by key.
     */
    private suspend fun collectSiblingTags(selected: Tag, allTags: List<Tag>): List<Tag> {
        if (selected.linkGroupId == null) return listOf(selected)

        val idSiblings = tagRepository.observeSiblingTags(selected).firstOrNull().orEmpty()
        val subSiblings = allTags.filter { it.linkGroupId == selected.linkGroupId }
        return (listOf(selected) + idSiblings + subSiblings).distinctBy { tagKey(it) }
    }

    /**
     * Deduplicates again because overlapping groups can yield the same sibling more than once.
     */
    private suspend fun expandTagsWithSiblings(tags: List<Tag>, allTags: List<Tag>): List<Tag> =
        tags.flatMap { collectSiblingTags(it, allTags) }.distinctBy { tagKey(it) }

    /**
     * Keeps allTags order. Keys with no matching tag in allTags drop out silently.
     */
    private fun filterTagsByKeys(tagKeys: Set<String>, allTags: List<Tag>): List<Tag> {
        if (tagKeys.isEmpty()) return emptyList()
        val keysSet = tagKeys.toHashSet()
        return allTags.filter { keysSet.contains(tagKey(it)) }
    }

    private fun trackAssignmentChanged(action: String, selection: TagMenuSelection, tag: Tag) {
        val mode = when (selection) {
            is TagMenuSelection.SingleSelection -> "single"
            is TagMenuSelection.BulkSelection -> "bulk"
        }
        analytics.track(
            "tag.assignment_changed",
            mapOf(
                "action" to action,
                "surface" to "tag_menu",
                "mode" to mode,
                "tag_type" to tag.platformListKind,
            ),
        )
    }

    /**
     * A tag counts as assigned if any of its siblings' keys is selected. Removal then targets
     * every assigned sibling, while adding targets only this tag. For example, if A is linked to B
     * and only B is selected, B is removed. When the capability check fails, the coroutine returns
     * without touching state or repository.
     */
    fun toggleTag(selection: TagMenuSelection, tag: Tag) {
        scope.launch {
            val currentAll = _uiState.value.allTags
            val siblings = collectSiblingTags(tag, currentAll)

            val assigned = siblings.filter { selectedTagKeys.contains(tagKey(it)) }

            val isCurrentlyAssigned = assigned.isNotEmpty()
            val tagsToApply = if (isCurrentlyAssigned) assigned else listOf(tag)

            val capAllowed = if (isCurrentlyAssigned) {
                tagsToApply.all { it.capabilities.canRemoveTracks }
            } else {
                tag.capabilities.canAddTracks
            }
            if (!capAllowed) return@launch

            val action = if (isCurrentlyAssigned) "unassigned" else "assigned"
            // Snapshot taken before the local update so that a failed write can restore it.
            val prevKeys = selectedTagKeys
            // State changes before any repository write, so the menu shows the toggle at once.
            updateSelection(isCurrentlyAssigned, tagsToApply, tag)

            val ok = when (selection) {
                is TagMenuSelection.SingleSelection ->
                    applyTagsToTrack(selection, tagsToApply, isCurrentlyAssigned)
                is TagMenuSelection.BulkSelection ->
                    applyTagToSelectedTracks(selection, tagsToApply, isCurrentlyAssigned, tag)
            }

            // Analytics fire only on success. On failure the keys are restored and the list is
            // rebuilt, but writes that already succeeded are not reversed here.
            if (ok) {
                trackAssignmentChanged(action, selection, tag)
            } else {
                persistSelection(prevKeys)
            }
        }
    }

    /**
     * Every call increments openRevision and clears the search text. A bulk selection with no
     * track ids opens in filter mode: it shows the tags, loads nothing and records no keys.
     */
    fun submitSelection(
        selection: TagMenuSelection,
        category: TagCategory,
        tags: List<Tag>,
        source: Source? = null
    ) {
        if (selection is TagMenuSelection.BulkSelection && selection.trackIds.isEmpty()) {
            // Filter mode: no tracks selected, so there is nothing to load
            _uiState.update {
                it.copy(
                    currentTags = emptyList(),
                    allTags = tags,
                    isLoading = false,
                    isFilterMode = true,
                    category = category,
                    initialCurrentTags = null,
                    openRevision = it.openRevision + 1,
                    searchText = ""
                )
            }
            return
        }

        _uiState.update {
            it.copy(
                currentTags = emptyList(),
                allTags = tags,
                isLoading = true,
                isFilterMode = false,
                category = category,
                initialCurrentTags = null,
                openRevision = it.openRevision + 1,
                searchText = ""
            )
        }

        // isLoading stays true until this coroutine publishes the loaded tags.
        scope.launch {
            val singleTrack = if (selection is TagMenuSelection.SingleSelection) {
                // Only the first emission is read. A missing track yields an empty tag list.
                tagRepository.observeTrackById(selection.trackId).firstOrNull()
            } else null

            var currentFetchedTags = if (selection is TagMenuSelection.SingleSelection) {
                singleTrack?.tags.orEmpty()
            } else {
                val trackIds = (selection as TagMenuSelection.BulkSelection).trackIds
                if (trackIds.isEmpty()) {
                    _uiState.value.currentTags
                } else {
                    // A Left result is treated as no common tags and is not logged.
                    when (val result = tagRepository.getCommonTagsForTracks(trackIds.toList())) {
                        is Either.Right -> result.value
                        is Either.Left -> emptyList()
                    }
                }
            }

            // Keeps tags whose source id is among the keys of trackIdsAtSources and whose
            // association list for associationKey contains an active track id or an empty string.
            if (source != null && selection is TagMenuSelection.SingleSelection) {
                val activeSourceIs = selection.trackIdsAtSources.keys
                val activeTrackIds = selection.trackIdsAtSources.values.flatten().toSet()
                val associations = singleTrack?.associations().orEmpty()
                currentFetchedTags = currentFetchedTags.filter { tag ->
                    tag.source.source.id in activeSourceIs &&
                            (associations[tag.associationKey].orEmpty().any { it in activeTrackIds || it == "" })
                }
            }

            // Keys are taken before sibling expansion, so siblings are shown but do not count as
            // selected.
            selectedTagKeys = currentFetchedTags.map { tagKey(it) }.toSet()

            // Expansion runs against the tags argument, matching the allTags set above.
            val expandedTags = expandTagsWithSiblings(currentFetchedTags, tags)

            _uiState.update {
                it.copy(
                    currentTags = expandedTags,
                    initialCurrentTags = expandedTags,
                    isLoading = false,
                )
            }
        }
    }

    fun setSearchQuery(query: String) {
        _uiState.update { it.copy(searchText = query) }
    }

    /**
     * Restores both the key set and the UI state to their defaults.
     */
    fun clearSelection() {
        selectedTagKeys = emptySet()
        _uiState.update { TagMenuUiState() }
    }

    private suspend fun persistSelection(prevKeys: Set<String>) {
        selectedTagKeys = prevKeys
        refreshTagList()
    }

    /**
     * Rebuilds currentTags from selectedTagKeys after every key change, so siblings of selected
     * tags reappear in the list.
     */
    private suspend fun refreshTagList() {
        val currentAll = _uiState.value.allTags
        val newTags = filterTagsByKeys(selectedTagKeys, currentAll)
        val newTagsWithSiblings = expandTagsWithSiblings(newTags, currentAll)
        _uiState.update {
            it.copy(currentTags = newTagsWithSiblings)
        }
    }

    /**
     * Removal drops the keys of all targeted siblings. Adding stores only the trigger tag's key,
     * and its siblings show up through refreshTagList's expansion.
     */
    private suspend fun updateSelection(isCurrentlyAssigned: Boolean, tagsToApply: List<Tag>, tag: Tag) {
        selectedTagKeys = if (isCurrentlyAssigned) {
            val killKeys = tagsToApply.map { tagKey(it) }.toSet()
            selectedTagKeys - killKeys
        } else {
            selectedTagKeys + tagKey(tag)
        }
        refreshTagList()
    }

    /**
     * Stops at the first failed write and returns false. Tags written earlier in the loop stay
     * written.
     */
    private suspend fun applyTagsToTrack(
        selection: TagMenuSelection.SingleSelection,
        tagsToToggle: List<Tag>,
        isRemoval: Boolean
    ): Boolean {
        for (t in tagsToToggle) {
            val sourceId = t.source.source.id
            // The number of keys for this tag's source picks which repository call is used.
            val keys = selection.trackIdsAtSources[sourceId].orEmpty()

            val result = if (isRemoval) {
                removeTagFromTrack(selection.trackId, t, keys)
            } else {
                addTagToTrack(selection.trackId, t, keys)
            }

            if (result.isLeft()) {
                logger.error("TagMenuController") { buildAssignFailure(isRemoval, t, selection) }
                return false
            }
        }
        return true
    }

    /**
     * Tracks the repository cannot find are skipped. Removal deletes every tag on the track whose
     * key was targeted. Adding writes only triggerTag and skips tracks that already carry it. The
     * first failure aborts the remaining tracks.
     */
    private suspend fun applyTagToSelectedTracks(
        selection: TagMenuSelection.BulkSelection,
        tagsToToggle: List<Tag>,
        isRemoval: Boolean,
        triggerTag: Tag
    ): Boolean {
        val removalKeys = if (isRemoval) tagsToToggle.map { tagKey(it) }.toSet() else emptySet()

        for (trackId in selection.trackIds) {
            val track = tagRepository.observeTrackById(trackId).firstOrNull() ?: continue

            if (isRemoval) {
                val tagsToRemove = track.tags.filter { existing ->
                    removalKeys.contains(tagKey(existing))
                }
                for (t in tagsToRemove) {
                    if (tagRepository.removeAllInstancesOfTag(trackId, t).isLeft()) {
                        logger.error("TagMenuController") { buildRemoveFailure(t, trackId) }
                        return false
                    }
                }
            } else {
                val alreadyPresent = track.tags.any { tagKey(it) == tagKey(triggerTag) }
                if (!alreadyPresent) {
                    // When there is no entry for the track or source, key is null and is passed to
                    // the repository unchanged.
                    val key = selection.trackIdsAtSources[trackId]?.get(triggerTag.source.source.id)?.firstOrNull()
                    if (tagRepository.addTagToTrack(trackId, key, triggerTag).isLeft()) {
                        logger.error("TagMenuController") { buildAddFailure(triggerTag, trackId) }
                        return false
                    }
                }
            }
        }
        return true
    }

    /**
     * One key removes the tag at that key, several keys remove all instances, and no key calls
     * removeTagFromTracksPermanently.
     */
    private suspend fun removeTagFromTrack(
        trackId: Long,
        tag: Tag,
        keys: List<String>
    ) = when {
        keys.size == 1 -> tagRepository.removeTagFromTrack(trackId, tag, keys.single())
        keys.size > 1 -> tagRepository.removeAllInstancesOfTag(trackId, tag)
        else -> tagRepository.removeTagFromTracksPermanently(trackId, tag)
    }

    /**
     * One key adds the tag at that key, several keys use addOrRescopeTagBatch, and no key adds a
     * single PlaylistEntryRef with a null second value.
     */
    private suspend fun addTagToTrack(
        trackId: Long,
        tag: Tag,
        keys: List<String>
    ) = when {
        keys.size == 1 -> tagRepository.addTagToTrack(trackId, keys.single(), tag)
        keys.size > 1 -> tagRepository.addOrRescopeTagBatch(trackId, keys, tag)
        else -> tagRepository.addTagToEntries(listOf(PlaylistEntryRef(trackId, null)), tag, null, null)
    }

    /**
     * Passed inside logger lambdas, so these messages are built only when the logger evaluates
     * them.
     */
    private fun buildAssignFailure(isRemoval: Boolean, tag: Tag, selection: TagMenuSelection.SingleSelection) =
        "Failed to ${if (isRemoval) "remove" else "add"} tag '${tag.name}' on track ${selection.trackId}"

    private fun buildRemoveFailure(tag: Tag, trackId: Long) =
        "Failed to remove tag '${tag.name}' from track $trackId"

    private fun buildAddFailure(tag: Tag, trackId: Long) =
        "Failed to add tag '${tag.name}' to track $trackId"
}
