package com.velnoro.app.ui.shell.dialogs

import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.domain.filtering.SourceKeys
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.p3.ui.menus.MergeTrackUi
import com.velnoro.p3.ui.menus.TagMenuController
import com.velnoro.p3.ui.screens.tracks.sidebar.childKeyForTag
import com.velnoro.app.ui.shell.library.SourceTypeMapper
import com.velnoro.app.ui.shell.sidebar.SidebarListCombinationScope
import com.velnoro.app.ui.shell.sidebar.SidebarListItemType
import com.velnoro.app.ui.shell.sidebar.SidebarScopeResolver
import com.velnoro.app.ui.shell.sidebar.canAcceptTracks
import com.velnoro.p3.ui.tags.ListPresentationKind
import com.velnoro.p3.ui.tags.isLibraryTag
import com.velnoro.p3.ui.tags.isPlaylistOrTag
import com.velnoro.p3.ui.tags.tagPresentationKind

/**
 * Orders lists by lowercased name, then by TagKeys key, so that ties between names that differ
 * only in case still have a fixed order. The representative of a link group and the order of its
 * members both rest on this.
 */
private val byNameThenKey: Comparator<Tag> =
    compareBy<Tag> { it.name.lowercase() }.thenBy { TagKeys.keyOf(it) }

// Recently built indexes, matched by list identity; the newest four are kept.
private var tagsByIdCache: List<Pair<List<Tag>, Map<String, Tag>>> = emptyList()
private var representativesCache: List<Pair<List<Tag>, Map<Long, Tag>>> = emptyList()

/**
 * A link id of 7 becomes "link-group:7". toRow sets this on each candidate row, so rows in the
 * same link group carry equal strings.
 */
private fun linkGroupKey(linkId: Long): String = "link-group:$linkId"

/**
 * The list's link group as the sidebar's linked-list keys and these dialogs number it: Tag.linkGroupId
 * holds the group's number as text, and this is the one place it is read as a number.
 */
private val Tag.linkId: Long? get() = linkGroupId?.toLongOrNull()
fun tagKey(tag: Tag): String = childKeyForTag(tag)

/**
 * A linked-list key resolves to its group's representative. A key with either source-child prefix
 * has that prefix removed, and the rest is looked up among the TagKeys.keyOf keys. Any other key
 * gives null.
 */
fun findTag(key: String, tags: List<Tag>): Tag? {
    SidebarScopeResolver.parseLinkedListKey(key)?.let { return representativesByLinkGroup(tags)[it] }
    val id =
        when {
            key.startsWith("source-child:playlist:") -> key.removePrefix("source-child:playlist:")
            key.startsWith("source-child:tag:") -> key.removePrefix("source-child:tag:")
            else -> return null
        }
    return indexByKey(tags)[id]
}

fun indexByKey(tags: List<Tag>): Map<String, Tag> {
    // Matching is by reference (===), so a new list with equal contents misses and rebuilds the
    // index.
    val cached = tagsByIdCache.firstOrNull { it.first === tags }
    if (cached != null) return cached.second
    // The first tag with a given key wins.
    val map = HashMap<String, Tag>(tags.size)
    for (tag in tags) map.getOrPut(TagKeys.keyOf(tag)) { tag }
    // The new entry goes in front and take(3) keeps three older ones, so at most four lists are
    // cached and the oldest is dropped first.
    tagsByIdCache = listOf(tags to map) + tagsByIdCache.take(3)
    return map
}

/**
 * Only playlists or tags whose link id parses as a number take part. Each group maps to its first
 * member under byNameThenKey. For example, group 5 holding "beta" and "Alpha" maps to "Alpha".
 */
fun representativesByLinkGroup(tags: List<Tag>): Map<Long, Tag> {
    val cached = representativesCache.firstOrNull { it.first === tags }
    if (cached != null) return cached.second
    val map =
        tags
            .asSequence()
            .filter { it.isPlaylistOrTag() }
            .mapNotNull { tag -> tag.linkId?.let { it to tag } }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, items) -> items.sortedWith(byNameThenKey).first() }
    representativesCache = listOf(tags to map) + representativesCache.take(3)
    return map
}

fun linkGroupMembers(tag: Tag, tags: List<Tag>): List<Tag> {
    // A tag without a numeric link id forms a group of one. Otherwise the result holds only
    // playlist-or-tag members, so the given tag is missing from it if it fails that check.
    val groupId = tag.linkId ?: return listOf(tag)
    return tags.filter { it.linkId == groupId && it.isPlaylistOrTag() }.sortedWith(byNameThenKey)
}

/**
 * The output follows the candidates' order. Candidates with no selected tag of the same key are
 * dropped. If two selected tags share a key, associateBy keeps the later one.
 */
fun matchTagsInOrder(candidates: List<CombineListCandidate>, selectedTags: List<Tag>): List<Tag> {
    val byKey = selectedTags.associateBy { tagKey(it) }
    return candidates.mapNotNull { byKey[it.id] }
}

suspend fun loadMenuSections(
    candidates: List<CombineListCandidate>,
    selectedTags: List<Tag>,
    controller: TagMenuController,
): List<CombineListTrack> {
    val combined = matchTagsInOrder(candidates, selectedTags)
    // With fewer than two matched lists nothing is merged, and the controller is never called.
    if (combined.size < 2) return emptyList()
    val sectionTags = combined.associateBy { tagKey(it) }
    return mutableMapOf<String, MergeTrackUi>()
        .apply {
            // collect suspends until the flow completes, so the function returns only then. A
            // later emission with the same id replaces the earlier value but keeps that id's first
            // position in the map.
            controller.observeMergedTracks(combined).collect { put(it.id, it) }
        }.values
        .map { it.toSection(sectionTags) }
}

/**
 * Any selected list with a link id wins: the lowest id becomes a linked-list key, so ids 9 and 4
 * give group 4's key. Without one, the preferred key is used if it is selected, or else the first
 * selected list's key. combined.first() throws if no tag's key is in selected.
 */
fun chooseKey(tags: List<Tag>, selected: Set<String>, preferred: String): String {
    val combined = tags.filter { selected.contains(TagKeys.keyOf(it)) }
    val linkId = combined.mapNotNull { it.linkId }.minOrNull()
    return linkId?.let(SidebarScopeResolver::toLinkedListKey)
        ?: combined.firstOrNull { tagKey(it) == preferred }?.let(::tagKey)
        ?: tagKey(combined.first())
}

/**
 * A name the mapper doesn't know maps to Files if it equals "files" in any case, and to Generic
 * otherwise.
 */
fun sourceKindFor(sourceKey: String): SourceKind =
    SourceTypeMapper.kindFromName(sourceKey)
        ?: if (sourceKey.equals("files", ignoreCase = true)) SourceKind.Files else SourceKind.Generic

/**
 * The index counts only listable tags but is subtracted from the size of the whole list. With five
 * tags, the first listable one gets 5 and the next gets 4, wherever they sit. A repeated key keeps
 * its last value.
 */
fun reversePositionsByKey(tags: List<Tag>): Map<String, Int> =
    tags.asSequence().filter(::isListable).mapIndexed { index, tag -> TagKeys.keyOf(tag) to tags.size - index }.toMap()

// Prefers editable lists, then name, then key; only an editable list is returned.
fun findEditableTag(key: String, tags: List<Tag>): Tag? {
    // For a linked-list key, editable members sort first. firstOrNull then returns only an
    // editable one, or null if the group has none.
    val groupId = SidebarScopeResolver.parseLinkedListKey(key)
    if (groupId != null) {
        return tags
            .asSequence()
            .filter { it.linkId == groupId && isListable(it) }
            .sortedWith(
                compareBy<Tag> { !isEditableList(it) }
                    .thenBy { it.name.lowercase() }
                    .thenBy { TagKeys.keyOf(it) },
            ).firstOrNull { isEditableList(it) }
    }
    return findTag(key, tags)?.takeIf(::isEditableList)
}

/**
 * For a group, any editable member is enough. A key that resolves to no tag gives false.
 */
fun hasEditableTag(key: String, tags: List<Tag>): Boolean =
    SidebarScopeResolver.parseLinkedListKey(key)?.let { id ->
        tags.any { it.linkId == id && isEditableList(it) }
    } ?: findTag(key, tags)?.let(::isEditableList) == true

fun isListable(tag: Tag): Boolean =
    tag.isLibraryTag() &&
        when (tagPresentationKind(tag)) {
            // Liked counts as listable but is left out of editable lists below.
            ListPresentationKind.Playlist, ListPresentationKind.Tag, ListPresentationKind.Liked -> true
            else -> false
        }

/**
 * Editable needs a listable playlist or tag that also accepts tracks.
 */
fun isEditableList(tag: Tag): Boolean =
    isListable(tag) &&
        tagPresentationKind(tag).let {
            it == ListPresentationKind.Playlist || it == ListPresentationKind.Tag
        } &&
        tag.canAcceptTracks()

/**
 * Based only on canRemoveTracks. This is a separate flag from the not-editable readOnly that toRow
 * also receives.
 */
fun isReadOnly(tag: Tag): Boolean = !tag.capabilities.canRemoveTracks

/**
 * Linked-list keys are never renamable. Other keys need a resolvable tag whose capability allows
 * it.
 */
fun canRename(key: String, tags: List<Tag>): Boolean =
    SidebarScopeResolver.parseLinkedListKey(key) == null &&
        findTag(key, tags)?.capabilities?.canRenameAtSource == true

/**
 * Same rule as canRename, using the delete capability.
 */
fun canDelete(key: String, tags: List<Tag>): Boolean =
    SidebarScopeResolver.parseLinkedListKey(key) == null &&
        findTag(key, tags)?.capabilities?.canDeleteAtSource == true

private fun toSummaryItem(tag: Tag): DetachList =
    DetachList(
        id = tagKey(tag),
        name = tag.name,
        source = sourceKindFor(SourceKeys.keyOf(tag.source.source.type)),
        type = when (tagPresentationKind(tag)) {
            // Every presentation kind other than Playlist is shown as Tag.
            ListPresentationKind.Playlist -> CombineListType.Playlist
            else -> CombineListType.Tag
        },
    )

/**
 * Returns null for Standalone, for fewer than two members, or when a CombinedItem key no longer
 * resolves.
 */
fun buildDetachDialogModel(
    key: String,
    type: SidebarListItemType,
    scope: SidebarListCombinationScope,
    tags: List<Tag>,
): DetachListsDialogData? {
    val memberTags =
        when (scope) {
            // Members are found only when the key parses as a linked-list key. Any other key gives
            // an empty list and so null.
            SidebarListCombinationScope.CombinedGroup ->
                tags
                    .filter { tag ->
                        SidebarScopeResolver.parseLinkedListKey(key)?.let { groupId ->
                            tag.linkId == groupId && tag.isPlaylistOrTag()
                        } == true
                    }
            // An item whose tag has no link id yields a group of one, which the size check below
            // rejects.
            SidebarListCombinationScope.CombinedItem -> findTag(key, tags)?.let { tag -> linkGroupMembers(tag, tags) }.orEmpty()
            SidebarListCombinationScope.Standalone -> return null
        }.sortedWith(byNameThenKey)
    if (memberTags.size < 2) return null
    val scenario =
        when (scope) {
            // Exactly two members give IndividualTwo. Three or more give IndividualMultiple.
            SidebarListCombinationScope.CombinedItem ->
                if (memberTags.size == 2) DetachDialogScenario.IndividualTwo else DetachDialogScenario.IndividualMultiple
            SidebarListCombinationScope.CombinedGroup -> DetachDialogScenario.Group
            SidebarListCombinationScope.Standalone -> return null
        }
    val parentKey =
        when (scope) {
            // The key is resolved again, so the initiating id is the tag's own key even when the
            // incoming key has a different form.
            SidebarListCombinationScope.CombinedItem -> findTag(key, tags)?.let(::tagKey) ?: return null
            SidebarListCombinationScope.CombinedGroup, SidebarListCombinationScope.Standalone -> null
        }
    return DetachListsDialogData(
        scenario = scenario,
        lists = memberTags.map(::toSummaryItem),
        initiatingListId = parentKey,
    )
}

fun buildItemRow(
    clickedTag: Tag,
    tags: List<Tag>,
    reversePositions: Map<String, Int>,
): CombineListsDialogData {
    val key = tagKey(clickedTag)
    // Keys of the clicked tag's link group. These rows start preselected along with the clicked
    // row.
    val groupKeys = linkGroupMembers(clickedTag, tags).map(::tagKey).toSet()
    return CombineListsDialogData(
        triggeringListId = key,
        candidates = tags
            .asSequence()
            .filter(::isListable)
            .map { tag ->
                val rowKey = tagKey(tag)
                // The count comes from the precomputed reverse positions and falls back to 0 when
                // the key is absent. Lists that aren't editable are marked read-only.
                tag.toRow(rowKey, reversePositions[TagKeys.keyOf(tag)] ?: 0, !isEditableList(tag), rowKey == key || rowKey in groupKeys)
            }.sortedBy { it.name.lowercase() }
            .toList(),
        tracks = emptyList(),
    )
}

/**
 * Each source tag is matched by scanning tagsByKey for a value with the same TagKeys key, and that
 * entry's map key is kept. Unmatched tags are dropped, and the linked set removes duplicates while
 * keeping order.
 */
private fun MergeTrackUi.toSection(tagsByKey: Map<String, Tag>): CombineListTrack =
    CombineListTrack(
        artist = artist,
        title = title,
        includedListIds = sourceTags.mapNotNullTo(linkedSetOf()) { tag ->
            tagsByKey.firstNotNullOfOrNull { (key, value) ->
                key.takeIf { TagKeys.keyOf(value) == TagKeys.keyOf(tag) }
            }
        },
        artwork = cover,
        availableSources = (sourceTypes + SourceType.all().filter { available ->
            sourceTypes.any { requires -> available.isCompatibleWith(requires) }
        }).mapTo(linkedSetOf()) { sourceKindFor(SourceKeys.keyOf(it)) },
        trackId = id.toLongOrNull(),
    )

private fun Tag.toRow(
    key: String,
    tagCount: Int,
    readOnly: Boolean,
    preselected: Boolean,
): CombineListCandidate =
    CombineListCandidate(
        key,
        name,
        sourceKindFor(SourceKeys.keyOf(source.source.type)),
        when (tagPresentationKind(this)) {
            ListPresentationKind.Playlist -> CombineListType.Playlist
            else -> CombineListType.Tag
        },
        tagCount,
        readOnly,
        isReadOnly(this),
        linkId?.let(::linkGroupKey),
        preselected,
        source.source.id,
    )
