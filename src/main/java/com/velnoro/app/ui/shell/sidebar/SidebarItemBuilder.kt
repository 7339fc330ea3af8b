/*
 * Turns tags, sources and sync filter state into sidebar rows and the string keys that name them.
 * buildTagItems filters tags, merges each link group into one row and orders the rows through
 * sortItems. The visibility and selection helpers decide which source rows show and count as
 * selected. buildSelectionKeys and SidebarItemBuilder.buildSyncingItemIds emit keys in the same
 * "source:" and "source-child:playlist:" / "source-child:tag:" shapes, so the sidebar can match
 * selection and sync state against the same rows.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceInfo
import com.velnoro.p3.domain.core.SourceStatus
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.SourceTypes
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.domain.core.TagSource
import com.velnoro.p3.domain.filtering.SourceKeys
import com.velnoro.p3.domain.library.LibraryTagRules
import com.velnoro.p3.domain.sync.SourceFilter
import com.velnoro.p3.domain.sync.SyncActivity
import com.velnoro.p3.ui.designsystem.components.TangleCollectionTagStatus
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.p3.ui.screens.tracks.sidebar.childKeyForTag
import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel
import com.velnoro.app.ui.shell.library.LibraryPopulationMode
import com.velnoro.app.ui.shell.library.LibraryPopulationPresentation
import com.velnoro.app.ui.shell.library.LibrarySyncPolicy
import com.velnoro.app.ui.shell.library.TrackListHelpers
import com.velnoro.p3.ui.support.formatCount
import com.velnoro.p3.ui.tags.ListPresentationKind
import com.velnoro.p3.ui.tags.presentationKindWithHidden
import com.velnoro.p3.ui.tags.toIconKey

/**
 * Computed once, when this file's values are first initialised, from an idle mode with no snapshot
 * and zero elapsed restore time.
 */
private val defaultLibraryState: LibraryPopulationPresentation = LibrarySyncPolicy.populationState(
    mode = LibraryPopulationMode.Idle,
    snapshot = null,
    restoreElapsedMs = 0L
)

fun formatMetricCount(count: Long): String = formatCount(count)

/**
 * A null repository hides every Bandcamp tag, and the visible id set depends on whether an account
 * is present.
 */
private fun isBandcampTagVisible(tag: Tag, preferencesRepository: PreferencesRepository?): Boolean {
    return tag.source.source is Source.Bandcamp &&
        preferencesRepository != null &&
        preferencesRepository.bandcamp
            .idsFor(isLoggedIn = preferencesRepository.account != null)
            .contains(tag.id)
}

private fun tagDisplayName(tag: Tag): String = childKeyForTag(tag)

/**
 * Strips either child prefix, so "source-child:tag:abc" and "source-child:playlist:abc" both
 * reduce to "abc" for sorting.
 */
private fun stripChildPrefix(id: String): String {
    return id.removePrefix("source-child:playlist:")
        .removePrefix("source-child:tag:")
}

/**
 * Checks run in order: Tangle sources always show, then default-enabled sources. When an overrides
 * map is given, a source missing from it is hidden. Without a map, every status except Disabled
 * shows.
 */
fun isSourceVisible(
    status: SourceInfo,
    sourceOverrides: Map<String, Boolean>?,
    enabledDefaultSources: Set<Pair<SourceType, Long>>
): Boolean {
    if (status.source is Source.Tangle) return true

    val isDefaultEnabled =
        status.source.type to status.source.id in enabledDefaultSources
    if (isDefaultEnabled) return true

    return if (sourceOverrides != null) {
        sourceOverrides[SourceKeys.keyOf(status.source)] == true
    } else {
        status.status != SourceStatus.Disabled
    }
}

private fun toggleSetMember(
    selected: Set<String>,
    value: String
): Set<String> {
    return if (value in selected) {
        selected - value
    } else {
        selected + value
    }
}

/**
 * Any change to a tag's key, source, link group or order capability changes this "|"-joined
 * string.
 */
private fun tagKeyString(tags: List<Tag>): String {
    return tags.joinToString(separator = "|") { tag ->
        val key = TagKeys.keyOf(tag)
        "$key:${tag.source}:${tag.linkGroupId}:${tag.capabilities.hasOrder}"
    }
}

/**
 * A pending rename still shows as a normal tag; only pending creation or deletion is marked.
 */
internal fun toTagStatus(status: TagSource): TangleCollectionTagStatus = when (status) {
    is TagSource.PendingCreation -> TangleCollectionTagStatus.PendingCreation
    is TagSource.PendingDeletion -> TangleCollectionTagStatus.PendingDeletion
    is TagSource.Active,
    is TagSource.PendingRename -> TangleCollectionTagStatus.Normal
}

fun isActiveSource(info: SourceInfo): Boolean {
    return info.status == SourceStatus.Active
}

/**
 * Only on-device, non-cloud file sources whose status is Active count.
 */
private fun isSyncable(info: SourceInfo): Boolean {
    val source = info.source as? Source.File ?: return false
    return !SourceTypes.isCloudType(source.type) && SourceTypes.isOnDevice(source) &&
        isActiveSource(info)
}

/**
 * "Files" collects every non-cloud file source; any other kind must equal the source's key
 * exactly.
 */
fun filterSourcesByKind(kind: String, sources: List<SourceInfo>): List<SourceInfo> = when (kind) {
    "Files" -> sources.filter { it.source is Source.File && !SourceTypes.isCloudType(it.source.type) }
    else -> sources.filter { SourceKeys.keyOf(it.source) == kind }
}

fun hasSelectedSource(
    selectedKind: String,
    sources: List<SourceInfo>,
    selectedSources: List<SourceInfo>,
    isSelected: Boolean
): Boolean = when {
    !isSelected -> false
    // For "Files", the check runs over all sources rather than selectedSources.
    selectedKind == "Files" -> sources.any(::isSyncable)
    else -> selectedSources.any { SourceKeys.keyOf(it.source) == selectedKind && isActiveSource(it) }
}

fun buildTagItems(tags: List<Tag>, showHidden: Boolean): List<ShellSidebarListItem> {
    // Tags sharing a link group are collapsed into a single row.
    val seen = linkedMapOf<String, MutableList<Tag>>()
    // Grouping uses a linked map, so groups keep the order in which their first tag appears,
    // before sortItems reorders them.
    tags.asSequence().filter { matchesTag(showHidden, it) }.forEach { tag ->
        seen.getOrPut(groupKey(tag)) { mutableListOf() }.add(tag)
    }
    return sortItems(
        seen.values.mapNotNull { matches ->
            val sorted = matches.sortedWith(compareBy<Tag> { it.name.lowercase() }.thenBy { TagKeys.keyOf(it) })
            // A group always holds at least one tag, since groups are created only on insertion.
            val labelTag = sorted.firstOrNull() ?: return@mapNotNull null
            // The first tag in name order that accepts tracks becomes the drop and metric target;
            // if none accepts tracks, the label tag is used.
            val actionTag = sorted.firstOrNull { it.canAcceptTracks() } ?: labelTag
            val presentationKind = labelTag.presentationKindWithHidden(showHidden)
            // A numeric link group id gives a linked-list key; with no group or a non-numeric one,
            // the action tag's child key is used.
            ShellSidebarListItem(
                id = labelTag.linkGroupId?.toLongOrNull()?.let(SidebarScopeResolver::toLinkedListKey) ?: childKeyForTag(actionTag),
                label = labelTag.name,
                metricItemId = childKeyForTag(actionTag),
                sources = sorted
                    .mapNotNull { tag -> sourceKindForKey(SourceKeys.keyOf(tag.source.source.type)) }
                    .distinct(),
                kind = when (presentationKind) {
                    // Any other presentation kind falls through to Other.
                    ListPresentationKind.Hidden -> ShellSidebarListItemKind.Hidden
                    ListPresentationKind.Playlist -> ShellSidebarListItemKind.Playlist
                    ListPresentationKind.Tag -> ShellSidebarListItemKind.Tag
                    else -> ShellSidebarListItemKind.Other
                },
                iconKey = presentationKind.toIconKey(),
                isLinked = labelTag.linkGroupId != null,
                pending = sorted.any {
                    // The row is pending if any merged tag awaits creation or deletion.
                    it.source is TagSource.PendingCreation || it.source is TagSource.PendingDeletion
                },
                canAcceptTrackDrop = sorted.any { it.canAcceptTracks() }
            )
        }
    )
}

fun sortItems(items: List<ShellSidebarListItem>): List<ShellSidebarListItem> {
    // The final full-id tiebreak orders "source-child:playlist:x" before "source-child:tag:x" when
    // labels and stripped ids match.
    return items.sortedWith(compareBy<ShellSidebarListItem> { it.label.lowercase() }.thenBy {
        stripChildPrefix(it.id)
    }.thenBy { it.id })
}

private fun sourceKindForKey(key: String): SourceKind? = TrackListHelpers.kindFromName(key)

fun buildSelectionKeys(filter: SourceFilter, sourceStatuses: List<SourceInfo>): Set<String> {
    val selected = linkedSetOf<String>()
    if (filter.includeAll) selected.add("source:all")
    // If two statuses share a source id, the later one wins.
    val byId = sourceStatuses.associateBy { it.source.id }
    val hasFileSource = sourceStatuses.any { status ->
        status.source is Source.File && !SourceTypes.isCloudType(status.source.type)
    }
    // Filter ids with no matching status are skipped silently.
    filter.sourceIds.mapNotNull { byId[it]?.source }.forEach { source ->
        selected.add("source:${SourceKeys.keyOf(source)}")
        if (source is Source.File &&
            !SourceTypes.isCloudType(source.type) &&
            hasFileSource
        ) {
            selected.add("source:files")
        }
    }
    filter.syncEntries.forEach { entry ->
        val source = byId[entry.sourceId]?.source ?: return@forEach
        // Each sync entry is rebuilt as an Active tag source so that its key matches the one the
        // tag rows use.
        val key = TagKeys.keyOf(com.velnoro.p3.domain.core.TagSource.Active(source, entry.name))
        // Both child keys are added because either presentation of the list may be on screen.
        selected.add("source-child:playlist:$key")
        selected.add("source-child:tag:$key")
    }
    return selected
}

/**
 * Milliseconds are truncated to whole seconds, so 90500 becomes 90.
 */
private fun createGroupKey(
    section: SidebarSectionInfo,
    durationMs: Long = section.totalCount
): ShellSidebarMetric = ShellSidebarMetric(
    totalCount = section.totalCount,
    availableCount = section.availableCount,
    durationSeconds = durationMs / 1000
)

private fun matchesTag(showHidden: Boolean, tag: Tag): Boolean =
    LibraryTagRules.matches(tag, showHidden)

/**
 * Linked tags share one "linked:" key; an unlinked tag gets its own "tag:" key and therefore its
 * own row.
 */
private fun groupKey(tag: Tag): String = tag.linkGroupId?.let { "linked:$it" } ?: "tag:${TagKeys.keyOf(tag)}"

/** The sidebar rows that show a running sync. */
object SidebarItemBuilder {
    /**
     * The rows of the listed [sources] whose sync runs or waits in [activity] ("source:" keys, as
     * [buildSelectionKeys] names them), with both child keys of each of their lists that syncs on its own.
     */
    fun buildSyncingItemIds(activity: SyncActivity, sources: List<SourceInfo>): Set<String> {
        // Syncing sources or tags whose source is not in this list produce no ids.
        val listed = sources.mapTo(HashSet()) { it.source }
        val ids = activity.syncingSources.filter { it in listed }.mapTo(LinkedHashSet()) { "source:${SourceKeys.keyOf(it)}" }
        activity.syncingTags.filter { it.source in listed }.forEach { tagSource ->
            val key = TagKeys.keyOf(tagSource)
            // The keys use the same shapes buildSelectionKeys produces, so syncing and selected
            // rows can be compared directly.
            ids += listOf("source-child:playlist:$key", "source-child:tag:$key")
        }
        return ids
    }
}
