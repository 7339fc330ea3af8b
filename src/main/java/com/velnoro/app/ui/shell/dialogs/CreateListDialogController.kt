/*
 * Keeps the create-list dialog's editable state in a state flow and turns a submission into
 * per-source tag creation, followed by optional track assignment. applyRequest seeds the state
 * from a request, and setType, setName and toggleSource edit it afterwards. createList works on a
 * state snapshot passed to it rather than on the flow, and sets the flow's submitting flag only
 * while that snapshot still equals the live state. Source options are rebuilt through
 * SourceOptionBuilder whenever the kind changes, and a source without a creation target is never
 * kept selected or used for creation.
 */
package com.velnoro.app.ui.shell.dialogs

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagType
import com.velnoro.p3.logging.AppLogger
import com.velnoro.p3.ui.menus.tagmenu.TagMenuSelection
import com.velnoro.p3.ui.screens.tracks.tagging.TagOperations
import com.velnoro.p3.ui.tags.ListPresentationKind
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the create-list dialog state, creates the list on each selected source
 * and, when the request carries an assignment context, assigns the created tags
 * to the requested tracks. Per-source creation failures are logged and collected
 * into the result instead of aborting the whole submission.
 */
class CreateListDialogController(
    private val tagWriter: TagOperations,
) {
    /**
     * Only this controller writes the flow; state exposes a read-only view of it.
     */
    private val mutableState = MutableStateFlow(CreateListDialogState())
    val state: StateFlow<CreateListDialogState> = mutableState.asStateFlow()

    fun applyRequest(request: CreateListRequest) {
        val options = SourceOptionBuilder.buildSourceOptions(request.connectedSources, request.initialType)
        // The initial source is preselected only if it is among the built options and has a
        // creation target, so an initialSourceId of 7 whose option lacks a target yields an empty
        // selection.
        val seeded =
            request.initialSourceId
                ?.takeIf { id -> options.any { candidate -> candidate.source.id == id && candidate.creationTarget != null } }
                ?.let { setOf(it) }
                ?: emptySet()
        mutableState.value =
            CreateListDialogState(
                kind = request.initialType,
                name = request.initialName.trim(),
                sourceOptions = options,
                selectedSourceIds = seeded,
                isSubmitting = false,
            )
    }

    fun reset() {
        mutableState.value = CreateListDialogState()
    }

    fun setType(kind: ListPresentationKind) {
        val current = mutableState.value
        // The same sources are rebuilt with the new kind passed to the builder, so their creation
        // targets may differ from before.
        val options = SourceOptionBuilder.buildSourceOptions(
            current.sourceOptions.map(CreateListSourceOption::source),
            kind,
        )
        mutableState.value = current.copy(
            kind = kind,
            sourceOptions = options,
            selectedSourceIds =
                current.selectedSourceIds
                    .filterTo(linkedSetOf()) { id ->
                        options.any { it.source.id == id && it.creationTarget != null }
                    },
        )
    }

    fun setName(name: String) {
        mutableState.value = mutableState.value.copy(name = name)
    }

    fun toggleSource(sourceId: Long) {
        val current = mutableState.value
        // Unknown ids and sources without a creation target are ignored, which keeps the selection
        // limited to eligible sources.
        if (current.sourceOptions.firstOrNull { it.source.id == sourceId }?.creationTarget == null) return
        mutableState.value = current.copy(selectedSourceIds = current.selectedSourceIds.toMutableSet().apply {
            // add returns false when the id is already present, so the same call both selects and
            // deselects.
            if (!add(sourceId)) remove(sourceId)
        })
    }

    /**
     * @param sourceIds When non-null, used instead of the state's selected source ids
     * and the canSubmit check is skipped.
     * @param state The dialog state to submit.
     */
    suspend fun createList(
        request: CreateListRequest,
        sourceIds: Set<Long>?,
        state: CreateListDialogState,
    ): CreateListSubmissionResult {
        val current = state
        val name = current.name.trim()
        // An explicit sourceIds skips canSubmit, but the eligibility filter below still applies to
        // it.
        if (sourceIds == null && !current.canSubmit) {
            return CreateListSubmissionResult(
                name = name,
                type = current.kind,
                createdTags = emptyList(),
                failedSourceIds = emptySet(),
                attempted = false,
            )
        }

        val selection = sourceIds ?: current.selectedSourceIds
        // Creation-eligibility gate: only sources with a usable target.
        val selectedSources = current.sourceOptions
            .filter { it.source.id in selection && it.creationTarget != null }
        // When no eligible source remains, the result reports attempted as false and the flow is
        // never touched.
        if (selectedSources.isEmpty()) {
            return CreateListSubmissionResult(
                name = name,
                type = current.kind,
                createdTags = emptyList(),
                failedSourceIds = emptySet(),
                attempted = false,
            )
        }

        // The snapshot is compared with the live state by equality; if the dialog was edited or
        // reset in the meantime, the flow is left unchanged during and after the submission.
        val dialogWasCurrent = mutableState.value == current
        if (dialogWasCurrent) {
            mutableState.value = current.copy(isSubmitting = true)
        }

        return try {
            val createdTags = mutableListOf<Tag>()
            val failedSourceIds = mutableSetOf<Long>()
            val tagType = current.kind.toTagType()
            selectedSources.forEach { option ->
                val target = option.creationTarget ?: return@forEach
                // A thrown error is logged and turned into an empty result, which the check below
                // records as a failure, so one failing source does not stop the others.
                val createResults = runCatching {
                    tagWriter.createTags(name, listOf(option.source), tagType, listOf(target))
                }.getOrElse { aaError ->
                    AppLogger.instance().error("CreateListDialogController", aaError) { "Failed to create on ${option.source.id}" }
                    emptyList()
                }
                // An empty result counts as a failure for this source.
                if (createResults.isEmpty()) {
                    AppLogger.instance().warn("CreateListDialogController") { "Failed to create on ${option.source.id}" }
                    failedSourceIds += option.source.id
                }
                createdTags += createResults
            }

            // Every track is paired with every created tag, so 2 tracks and 3 tags give 6 update
            // or tag calls. Errors here are not caught, and they leave createList after the
            // finally block has cleared isSubmitting.
            request.assignmentContext?.let { assignment ->
                assignment.trackIds.forEach { mbid ->
                    createdTags.forEach { tag ->
                        // Existing name of the track at this tag's source, taken from the selection
                        // the dialog was opened with; an existing name is updated, otherwise the track is tagged.
                        val oldName = when (val m = assignment.fromMode) {
                            is TagMenuSelection.SingleSelection ->
                                m.trackIdsAtSources[tag.source.source.id]?.singleOrNull()
                            is TagMenuSelection.BulkSelection ->
                                m.trackIdsAtSources[mbid]?.get(tag.source.source.id)?.singleOrNull()
                        }
                        // Because the lookup uses singleOrNull, a source with zero or several
                        // existing names for the track falls back to tagTrack.
                        if (oldName != null) {
                            tagWriter.updateTag(mbid, oldName, tag)
                        } else {
                            tagWriter.tagTrack(mbid, tag)
                        }
                    }
                }
            }

            // attempted is true once any eligible source was tried, even if every one of them
            // ended up in failedSourceIds.
            CreateListSubmissionResult(
                name = name,
                type = current.kind,
                createdTags = createdTags,
                failedSourceIds = failedSourceIds,
                attempted = true,
            )
        } finally {
            if (dialogWasCurrent) {
                // Copies the live value rather than the snapshot, so edits made during the
                // submission survive and only the flag is cleared.
                mutableState.value = mutableState.value.copy(isSubmitting = false)
            }
        }
    }

    /**
     * Only Playlist and Tag map to a tag type; any other kind throws, and because that call sits
     * inside the try, the finally block still resets isSubmitting.
     */
    private fun ListPresentationKind.toTagType(): TagType = when (this) {
        ListPresentationKind.Playlist -> TagType.Playlist
        ListPresentationKind.Tag -> TagType.Tag
        else -> error("Unsupported create-list presentation kind: $this")
    }

    private companion object
}
