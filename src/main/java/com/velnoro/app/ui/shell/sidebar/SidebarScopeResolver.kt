/*
 * Turns a sidebar state and a selected item id into the summaries the shell shows: scope headers,
 * source, list and filter inspector data, and the source key that a selection falls under. Each
 * resolver first narrows the state to SidebarState.Ready; in any other state it returns null, the
 * library scope or an empty summary. Items are found by flattening a model's sections into one
 * list and taking the first matching id. Item ids are classified by fixed string prefixes. Stored
 * inspector summaries win over anything rebuilt from items, and the pending-changes-disabled flag
 * strips actions from the stored ones.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel
import com.velnoro.app.ui.shell.library.TrackListHelpers
import java.util.Locale

// Pure lookups and presence reducers for the shell sidebar. No Android or Compose dependencies.
object SidebarScopeResolver {

    /**
     * Builds the key that parseLinkedListKey reads back, so 42 becomes "linked-list:42".
     */
    fun toLinkedListKey(playlistId: Long): String = "linked-list:$playlistId"

    /**
     * Returns null for any other prefix and for a non-numeric tail, so "linked-list:42" gives 42
     * while "linked-list:abc" gives null.
     */
    fun parseLinkedListKey(itemId: String): Long? =
        if (itemId.startsWith("linked-list:")) {
            itemId.removePrefix("linked-list:").toLongOrNull()
        } else {
            null
        }

    /**
     * This is true only for a Ready state with hasSyncingItems set. Every other state counts as
     * unfiltered.
     */
    fun isFiltered(presence: SidebarState): Boolean =
        (presence as? SidebarState.Ready)?.hasSyncingItems ?: false

    fun resolveScope(presence: SidebarState, selectedItemId: String): ShellLibraryScopeSummary {
        // The lookup uses searchModel, not model. If sections repeat an id, the first item in
        // section order wins. A state that is not Ready leaves this null.
        val selectedItem = (presence as? SidebarState.Ready)?.searchModel
            ?.sections
            ?.asSequence()
            ?.flatMap { it.items.asSequence() }
            ?.firstOrNull { it.id == selectedItemId }

        // A MetricSourceItem with id "source:all" reuses libraryScope with the item's track count.
        // The header then keeps the same id and title as the no-selection default, and only gains
        // a count.
        return when (selectedItem) {
            is SidebarUiModel.SidebarItem.MetricSourceItem -> when (selectedItem.id) {
                "source:all" -> libraryScope(selectedItem.trackCount)
                "source:files" -> ShellLibraryScopeSummary(
                    itemId = selectedItem.id,
                    title = selectedItem.title,
                    description = "All file sources scope",
                    countLabel = selectedItem.trackCount,
                )

                else -> ShellLibraryScopeSummary(
                    itemId = selectedItem.id,
                    title = selectedItem.title,
                    description = "Source scope",
                    countLabel = selectedItem.trackCount,
                )
            }

            is SidebarUiModel.SidebarItem.DropItem -> ShellLibraryScopeSummary(
                itemId = selectedItem.id,
                title = selectedItem.title,
                description = when {
                    // The three prefixes cannot overlap, so the order of the checks does not
                    // change the result. Ids that match none of them fall to the generic child
                    // text.
                    selectedItem.id.startsWith("source-child:playlist:") -> "List scope"
                    selectedItem.id.startsWith("source-child:tag:") -> "Tag scope"
                    selectedItem.id.startsWith("source-child:file-source:") -> "File source scope"
                    else -> "Source child scope"
                },
                countLabel = selectedItem.countLabel,
            )

            is SidebarUiModel.SidebarItem.ExpandableItem -> ShellLibraryScopeSummary(
                itemId = selectedItem.id,
                title = selectedItem.title,
                description = "Folder scope",
                countLabel = selectedItem.countLabel,
            )

            is SidebarUiModel.SidebarItem.IdleItem -> ShellLibraryScopeSummary(
                itemId = selectedItem.id,
                title = selectedItem.title,
                description = when (selectedItem.id) {
                    "capture:all" -> "Capture records awaiting triage"
                    "hidden:tracks" -> "All hidden tracks across sources"
                    else -> "Saved filter scope"
                },
            )

            else -> when (val ready = presence as? SidebarState.Ready) {
                // A state that is not Ready always ends here, because no item can be found without
                // a search model.
                null -> libraryScope()
                else -> {
                    // An id that is missing from the search model can still name a stored list
                    // summary, such as a key built by toLinkedListKey. Any other id falls back to
                    // the library scope.
                    val linkedList = ready.listInspectorSummaries[selectedItemId]
                    if (linkedList != null) {
                        ShellLibraryScopeSummary(
                            itemId = selectedItemId,
                            title = linkedList.name,
                            description = "List scope",
                        )
                    } else {
                        libraryScope()
                    }
                }
            }
        }
    }

    // Prefers the stored inspector summary for the item; otherwise builds one from the
    // source's children in the search model.
    fun resolveSourceDetails(presence: SidebarState, selectedItemId: String): ShellSourceInspectorSummary? {
        val ready = (presence as? SidebarState.Ready) ?: return null

        // When a stored summary exists, it is returned and the search model is never read.
        val living = ready.sourceInspectorSummaries[selectedItemId]
        if (living != null) {
            // Suppress sync action while pending changes are hidden.
            return if (ready.isPendingChangesDisabled) {
                living.copy(showSyncAction = false)
            } else {
                living
            }
        }

        // Fall back to presence-only synthesis for MetricSourceItem (source tree items).
        val selectedItem = flattenItems(ready.searchModel).firstOrNull { it.id == selectedItemId }
            ?: return null
        // The whole-library entry and the non-source items get no synthesized details, so callers
        // receive null.
        if (selectedItem !is SidebarUiModel.SidebarItem.MetricSourceItem || selectedItem.id == "source:all") {
            return null
        }
        // Children are tied to the source by sourceKey, not by their position in the tree. Each
        // child is then sorted into playlists, tags or locations by its id prefix. A child whose
        // prefix matches none of these is left out.
        val sourceChildren = flattenItems(ready.searchModel)
            .filterIsInstance<SidebarUiModel.SidebarItem.DropItem>()
            .filter { it.sourceKey == selectedItem.sourceKey }

        return ShellSourceInspectorSummary(
            sourceKind = selectedItem.sourceKey.toSourceKind(),
            name = selectedItem.title,
            trackCountLabel = selectedItem.trackCount,
            showSyncAction = false,
            playlists = sourceChildren
                .filter { it.id.startsWith("source-child:playlist:") }
                .map { ShellSourceInspectorItem(id = it.id, label = it.title) },
            tags = sourceChildren
                .filter { it.id.startsWith("source-child:tag:") }
                .map { ShellSourceInspectorItem(id = it.id, label = it.title) },
            locations = sourceChildren
                .filter { it.id.startsWith("source-child:file-source:") }
                .map { ShellSourceInspectorItem(id = it.id, label = it.title) },
        )
    }

    fun resolveSavedFilter(
        presence: SidebarState,
        selectedItemId: String,
    ): ShellListInspectorSummary? {
        val ready = (presence as? SidebarState.Ready) ?: return null
        val living = ready.listInspectorSummaries[selectedItemId] ?: return null
        return if (ready.isPendingChangesDisabled) {
            // The delete and open-location actions are turned off while pending changes are
            // disabled. The rest of the stored summary passes through unchanged.
            living.copy(canDelete = false, canOpenLocation = false)
        } else {
            living
        }
    }

    /**
     * Returns null both when the state is not Ready and when no summary is stored for the tag id.
     */
    fun resolveTagEntry(presence: SidebarState, tagId: String): ShellFilterInspectorSummary? =
        (presence as? SidebarState.Ready)?.filterInspectorSummaries?.get(tagId)

    // Falls back to an empty summary when presence is not ready.
    fun currentSidebarState(presence: SidebarState): ShellLibraryInspectorSummary {
        val ready = (presence as? SidebarState.Ready) ?: return ShellLibraryInspectorSummary()
        return ready.libraryInspectorSummary
    }

    private fun libraryScope(countLabel: String? = null): ShellLibraryScopeSummary {
        return ShellLibraryScopeSummary(
            itemId = "source:all",
            title = "Library",
            description = "Full library scope",
            countLabel = countLabel,
        )
    }

    /**
     * Maps a selection that appears only in the search results to the key of its owning source. It
     * returns that key only when the main model also lists that source.
     */
    fun resolveSelectableKey(
        presence: SidebarState,
        selectedSelectableKey: String,
        controlActionItemIds: Collection<String>,
    ): String? {
        // Ids of control actions never map to a source, even when they appear in a model.
        if (selectedSelectableKey in controlActionItemIds) return null
        val ready = (presence as? SidebarState.Ready) ?: return null
        // An id that the main model already lists is selectable on its own, so no parent key is
        // needed.
        if (flattenItems(ready.model).any { it.id == selectedSelectableKey }) return null

        val selectedItem = flattenItems(ready.searchModel).firstOrNull { it.id == selectedSelectableKey } ?: return null
        // Only drop and expandable items carry a sourceKey, so any other item type gives null.
        val sourceKey = when (selectedItem) {
            is SidebarUiModel.SidebarItem.DropItem -> selectedItem.sourceKey
            is SidebarUiModel.SidebarItem.ExpandableItem -> selectedItem.sourceKey
            else -> return null
        }
        // Only a known source yields a selectable key.
        val sourceItem = flattenItems(ready.model)
            .filterIsInstance<SidebarUiModel.SidebarItem.MetricSourceItem>()
            .firstOrNull { it.sourceKey == sourceKey }
        // A key with no matching MetricSourceItem in the main model yields null.
        return if (sourceItem != null) sourceKey else null
    }

    /**
     * Keeps section order and then item order, which is why firstOrNull picks the earliest
     * duplicate.
     */
    private fun flattenItems(model: SidebarUiModel): List<SidebarUiModel.SidebarItem> =
        model.sections.flatMap { it.items }
}

/**
 * A name that TrackListHelpers.kindFromName recognizes wins. Only after that is the text
 * normalized and matched against the file-like names.
 */
fun String.toSourceKind(): SourceKind {
    TrackListHelpers.kindFromName(this)?.let { return it }
    // Case and punctuation are dropped before matching, so "External Hard-Drive" becomes
    // "externalharddrive" and maps to Files. An unmatched name such as "stream" maps to Generic.
    val normalized = lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }
    return when (normalized) {
        "cd", "usb", "files", "externalharddrive", "localfolder" -> SourceKind.Files
        else -> SourceKind.Generic
    }
}
