/*
 * Converts inspector content data into UI models for the compact shell. toInspectorContent builds
 * a Track state and header from one track's data, toSummaryContent builds a Summary state for a
 * multi-selection, and buildLibraryStatus turns library actions into a manage model keyed by list
 * position. The helpers group playlists and tags by link group, format counts and duplicate
 * labels, and drop metadata rows whose value renders empty. None of these functions hold state, so
 * they can be called in any order.
 */
package com.velnoro.ui.shell.inspector

import com.velnoro.p3.domain.library.LibraryAction
import com.velnoro.p3.domain.library.TrackLibraryAction
import com.velnoro.p3.platform.bandcampdownloads.BandcampDownload
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.player.ui.shell.compact.CompactHideOption
import com.velnoro.player.ui.shell.compact.CompactSearchLink
import com.velnoro.player.ui.shell.compact.CompactTrackManageUiModel
import com.velnoro.player.ui.shell.compact.InspectorContent
import com.velnoro.player.ui.shell.compact.InspectorHeader
import com.velnoro.player.ui.shell.compact.InspectorSection
import com.velnoro.player.ui.shell.compact.InspectorUiState
import com.velnoro.player.ui.shell.compact.ListEntry
import com.velnoro.player.ui.shell.compact.SourceGroup
import com.velnoro.player.ui.shell.compact.SourceItem
import com.velnoro.player.ui.shell.compact.TrackSelection
import com.velnoro.app.ui.shell.sidebar.SidebarScopeResolver

internal fun toInspectorContent(
    content: InspectorTrackContentData,
    trackSelection: TrackSelection? = null,
): InspectorContent {
    // Each id joins the source kind and label, so two sources with the same kind and label get
    // equal ids. A source counts as openable only when it has a web link.
    val sourceItems = buildList {
        content.sources.forEach {
            add(
                SourceItem(
                    id = "source:${it.source}:${it.label}",
                    label = sourceLabel(it),
                    kind = it.source,
                    secondaryText = it.secondaryText,
                    isExternallyOpenable = it.webLink != null,
                ),
            )
        }
    }
    val sourceGroups = groupSources(content.tags)
    val labelGroups = groupSources(content.playlists)
    val missingOnPlatform = content.isLookingForPlatforms
    // Each entry's id comes from fileKey, the source name plus the label, and canRemove is taken
    // from canOpen.
    val availablePlatforms = content.availablePlatforms.map {
        ListEntry(
            id = it.fileKey(),
            label = it.label,
            source = it.source,
            canSave = it.onSave != null,
            canPlay = it.canPlay,
            playback = it.playback,
            canRemove = it.canOpen,
        )
    }
    val titleLink = titleField(content)
    // toSection drops rows that render empty. The title link is passed in so that only the Title
    // text row carries it.
    val detailSections = content.metadata.mapNotNull { it.toSection(titleLink) }
    val manageMessage = content.noAvailablePlatformsMessage
    val duplicateLabel = duplicateLabel(content.duplicateCount)
    val artistLinks = content.artistLinks.map { CompactSearchLink(it.text, it.query) }
    // A missing or non-numeric SOURCES stat gives null, and countSummary then omits that part.
    val sourceCount = findMetaValue(content.stats, "SOURCES")
    // Linked items share one sourceKey, so they count once. For example, two playlists in the same
    // link group plus one tag give 2. The LISTS stat is used only when this count is zero.
    val groupCount = (content.playlists + content.tags)
        .map(InspectorSourceCollectionItem::sourceKey)
        .distinct()
        .size
        .takeIf { it > 0 } ?: findMetaValue(content.stats, "LISTS")
    return InspectorContent(
        state = InspectorUiState.Track(
            sourceGroups = sourceGroups,
            labelGroups = labelGroups,
            sourceItems = sourceItems,
            showSourceSection = missingOnPlatform,
            inactivePlatforms = availablePlatforms,
            manageMessage = manageMessage,
            duplicateLabel = duplicateLabel,
            detailSections = detailSections,
            trackSelection = trackSelection,
            canSplitTrack = content.showSplitAction,
        ),
        header = InspectorHeader(
            trackTitle = content.title,
            artistName = content.artist,
            countSummary = countSummary(sourceCount, groupCount),
            artistSearch = titleLink,
            searches = artistLinks,
            canPlay = content.canPlay,
        ),
    )
}

internal fun toSummaryContent(content: InspectorMultiSelectionContentData): InspectorContent {
    return InspectorContent(
        state = InspectorUiState.Summary(
            multiCount = content.trackCount,
            multiDuration = content.durationLabel,
        ),
    )
}

// Items sharing a link group collapse into one entry; the rest stay one entry each.
internal fun groupSources(items: List<InspectorSourceCollectionItem>): List<SourceGroup> {
    // groupBy keeps the order in which keys are first seen. Because a group's items share a
    // sourceKey, the first item's linkGroupId stands for the whole group.
    return items.groupBy { it.sourceKey }
        .values
        .map { group ->
            val linkGroupId = group.first().linkGroupId
            // An unlinked item, or a link group with a single member, keeps its own id as its key.
            if (linkGroupId == null || group.size == 1) {
                val first = group.first()
                SourceGroup(
                    key = first.id,
                    label = first.label,
                    primaryKind = first.source,
                )
            } else {
                // Sorting by lowercased label and then by id picks the same primary whatever the
                // input order. For example, "beta" and "Alpha" make "Alpha" the primary.
                // linkedKinds lists the other distinct non-null kinds and leaves out the primary's
                // kind.
                val ordered = group.sortedWith(
                    compareBy<InspectorSourceCollectionItem> { it.label.lowercase() }.thenBy { it.id },
                )
                val primary = ordered.first()
                SourceGroup(
                    key = SidebarScopeResolver.toLinkedListKey(linkGroupId),
                    label = primary.label,
                    primaryKind = primary.source,
                    linkedKinds = ordered
                        .mapNotNull { it.source }
                        .distinct()
                        .filterNot { it == primary.source },
                )
            }
        }
}

/**
 * The "combined:" prefix keeps linked keys apart from plain item ids.
 */
private val InspectorSourceCollectionItem.sourceKey: String
    get() = linkGroupId?.let { "combined:$it" } ?: id

private fun sourceLabel(item: InspectorTrackSourceItem): String {
    // Every Files source shows the fixed label "Files" in place of its own label.
    return if (item.source == SourceKind.Files) "Files" else item.label
}

internal fun InspectorTrackAvailabilityItem.fileKey(): String = "${source.name}:$label"

/**
 * For example, (3, 1) gives "3 sources · in 1 list". A null or zero part is left out, and when
 * both are left out the result is an empty string.
 */
internal fun countSummary(sources: Int?, lists: Int?): String {
    return listOf(
        sources?.takeIf { it > 0 }?.let { "$it source" + if (it == 1) "" else "s" },
        lists?.takeIf { it > 0 }?.let {
            if (it == 1) "in 1 list" else "in $it lists"
        },
    )
        .filterNotNull()
        .joinToString(" · ")
}

private fun findMetaValue(items: List<InspectorStat>, key: String): Int? =
    items.firstOrNull { stat -> stat.label == key }?.value?.toIntOrNull()

/**
 * For example, 2 gives "2 possible duplicates". Zero or a negative count gives null, so no label
 * is shown.
 */
internal fun duplicateLabel(count: Int): String? {
    if (count <= 0) return null
    val noun = if (count == 1) "duplicate" else "duplicates"
    return "$count possible $noun"
}

private fun titleField(content: InspectorTrackContentData): CompactSearchLink? {
    // A blank title or the placeholder "Untitled track" produces no search link.
    val title = content.title.takeIf { it.isNotBlank() && it != "Untitled track" }
    return title?.let { CompactSearchLink(it) }
}

private fun InspectorMetaRow.toSection(titleLink: CompactSearchLink?): InspectorSection? {
    // Each item type renders to text or to null, and null returns no section. A rating of 3
    // renders as "★★★", and search links are joined with ", ".
    val value = when (val item = this.value) {
        is InspectorItem.Text -> item.text.takeIf { it.isNotBlank() }
        is InspectorItem.SearchLinks -> item.links
            .joinToString(", ") { it.text }
            .takeIf { it.isNotBlank() }
        is InspectorItem.Rating -> item.filledStars.takeIf { it > 0 }?.let { "★".repeat(it) }
        is InspectorItem.Color -> item.name.takeIf { it.isNotBlank() }
    } ?: return null
    return InspectorSection(
        label = label,
        value = value,
        links = when (val item = this.value) {
            is InspectorItem.SearchLinks -> item.links.map { link ->
                CompactSearchLink(
                    text = link.text,
                    query = link.query,
                )
            }

            is InspectorItem.Text -> if (label == "Title") listOfNotNull(titleLink) else emptyList()
            else -> emptyList()
        },
    )
}

internal fun buildLibraryStatus(
    actions: List<LibraryAction>,
    canShowInCaptured: Boolean,
    canCopyLink: Boolean,
    new: List<BandcampDownload>,
): CompactTrackManageUiModel {
    // Each id is the action's index as a string, so the third action gets "2". An id only resolves
    // against a list in this same order.
    val keyed = actions.mapIndexed { index, action -> "$index" to action }
    val hideOptions = keyed.mapNotNull { (key, action) ->
        when (action.action) {
            // Both hide-in-library variants get the same title, so two options can look alike
            // while keeping distinct ids.
            TrackLibraryAction.HideInLibrary,
            TrackLibraryAction.HideAllInLibrary,
            -> CompactHideOption(
                id = key,
                title = "Hide in Library",
            )
            TrackLibraryAction.HideEverywhere -> CompactHideOption(id = key, title = "Hide everywhere")
            else -> null
        }
    }
    // Only the first matching action supplies an id, and the id is null when none matches.
    val showInLibraryKey = keyed.firstOrNull { it.second.action == TrackLibraryAction.ShowInLibrary }?.first
    val removeLibraryKey = keyed.firstOrNull { it.second.action == TrackLibraryAction.RemoveFromLibrary }?.first
    return CompactTrackManageUiModel(
        showInCaptured = canShowInCaptured,
        canCopyLink = canCopyLink,
        hideOptions = hideOptions,
        showInLibraryId = showInLibraryKey,
        removeFromLibraryId = removeLibraryKey,
        bandcampDownloadDevices = new,
    )
}
