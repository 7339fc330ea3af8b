/*
 * Turns library data (source keys, tags, folders, file and server sources, saved filters) into the
 * ordered list of sidebar sections. buildSidebar first drops tags that should not be shown. It
 * then asks the private builders for a sources section, a captured section, a filters section and,
 * optionally, a static-routes section, and joins them in a fixed order. The sources section does
 * most of the work. It groups tags and folders by source key and orders the keys, folding file
 * sources into one synthetic "Files" entry when they are shown. For each key it either emits file
 * rows directly or hands the source's children to SidebarModelBuilder. The object holds no state,
 * so every result depends only on the arguments passed in.
 */
package com.velnoro.p3.ui.screens.tracks.sidebar

import com.velnoro.p3.domain.core.LibraryFolder
import com.velnoro.p3.domain.core.LibraryFolderKind
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagSource
import com.velnoro.p3.domain.filtering.SavedFilter
import com.velnoro.p3.domain.filtering.SourceKeys
import com.velnoro.p3.domain.filtering.SourceKeys.enumName
import com.velnoro.p3.domain.filtering.SourceKeys.isFileSource
import com.velnoro.p3.domain.filtering.SourceKeys.keyOf
import com.velnoro.p3.domain.filtering.SourceKeys.label
import com.velnoro.p3.domain.library.LibraryTagRules
import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel
import com.velnoro.p3.ui.tags.isLibraryTag

/** Lays out the library sidebar ([SidebarUiModel]) from the sources, lists, folders and saved filters. */
object SidebarBuilder {
    /**
     * Any id without the "source:" prefix gives null; otherwise only the part after the prefix
     * goes to SourceKeys.parseId, so "source:12" is parsed as "12".
     */
    fun parseSourceId(id: String): Long? {
        if (!id.startsWith("source:")) return null
        return SourceKeys.parseId(id.removePrefix("source:"))
    }

    /**
     * Builds the sidebar model.
     *
     * @param filterSourceNames available source keys.
     * @param expandedSourceNames set of expanded source keys.
     * @param expandedFolderIds set of expanded folder ids.
     * @param allTags current tag list.
     * @param allFolders library folders list.
     * @param fileSourceInstances loaded Files sources.
     * @param savedFilters saved filters.
     * @param dragBlocked true if drag interactions should be blocked.
     * @param showStaticRoutes presentation option for static routes.
     * @param libraryHeaderName label for the "All music" source row.
     * @param labels presentation labels.
     * @param showVirtualListsSection presentation option for file entries.
     * @param showHiddenLists forwarded to the tag visibility rules.
     * @param showGroupsAndNestedItems presentation option for folders.
     * @param showHiddenTracksInSidebar presentation option for hidden tracks.
     * @return the sidebar UI model.
     */
    fun buildSidebar(
        filterSourceNames: List<String>,
        expandedSourceNames: Set<String>,
        expandedFolderIds: Set<String> = emptySet(),
        allTags: List<Tag>,
        allFolders: List<LibraryFolder> = emptyList(),
        fileSourceInstances: List<Source.File> = emptyList(),
        musicServers: List<Source.OpenSubsonic> = emptyList(),
        savedFilters: List<SavedFilter>,
        dragBlocked: Boolean,
        showStaticRoutes: Boolean = false,
        libraryHeaderName: String = "All music",
        labels: Map<String, String> = emptyMap(),
        showVirtualListsSection: Boolean = false,
        rowHeightCompact: Boolean = false,
        hasAnyCaptureRecords: Boolean = false,
        enableContentCapture: Boolean = false,
        showHiddenLists: Boolean = false,
        showGroupsAndNestedItems: Boolean = true,
        showHiddenTracksInSidebar: Boolean = true,
    ): SidebarUiModel {
        // Hidden tags are filtered out once here, so every later grouping and count sees only tags
        // that LibraryTagRules.isShown accepts for the current showHiddenLists value.
        val visibleTags = allTags.filter { LibraryTagRules.isShown(it, showHiddenLists) }
        // Several flags change name on the way in: showVirtualListsSection becomes showFiles,
        // showGroupsAndNestedItems becomes showEmptyFolders and showHiddenTracksInSidebar becomes
        // showHiddenTracks.
        val sources = buildSourcesSection(
            sourceKeys = filterSourceNames,
            expandedSources = expandedSourceNames,
            activeFolders = expandedFolderIds,
            tags = visibleTags,
            folders = allFolders,
            files = fileSourceInstances,
            openSubsonicSources = musicServers,
            dragBlocked = dragBlocked,
            allMusicLabel = libraryHeaderName,
            labels = labels,
            showFiles = showVirtualListsSection,
            showTrackCounts = rowHeightCompact,
            includeHidden = showHiddenLists,
            showEmptyFolders = showGroupsAndNestedItems,
            showHiddenTracks = showHiddenTracksInSidebar,
        )
        // The captured section is always built but may come back with no items; in that case the
        // check below leaves it out.
        val captured = buildCapturedSection(showCaptures = enableContentCapture, hasCaptures = hasAnyCaptureRecords, labels = labels)
        val filters = buildFiltersSection(savedFilters = savedFilters, labels = labels)

        // Section order is fixed: sources first, then captured only if non-empty, then filters
        // (added even with zero saved filters), then static routes when requested.
        val sections = buildList {
            add(sources)
            if (captured.items.isNotEmpty()) {
                add(captured)
            }
            add(filters)
            if (showStaticRoutes) {
                add(buildStaticRoutesSection())
            }
        }

        return SidebarUiModel(sections = sections)
    }

    private fun buildSourcesSection(
        sourceKeys: List<String>,
        expandedSources: Set<String>,
        activeFolders: Set<String>,
        tags: List<Tag>,
        folders: List<LibraryFolder>,
        files: List<Source.File>,
        openSubsonicSources: List<Source.OpenSubsonic>,
        dragBlocked: Boolean,
        allMusicLabel: String,
        labels: Map<String, String>,
        showFiles: Boolean,
        showTrackCounts: Boolean,
        includeHidden: Boolean,
        showEmptyFolders: Boolean,
        showHiddenTracks: Boolean,
    ): SidebarUiModel.SidebarSection {
        // Library tags are split into two maps keyed by their source's key: plain tags here and
        // filter-backed tags in savedFiltersBySource below; a tag that is not a library tag lands
        // in neither.
        val tagsBySource = tags.filter { isPlainTag(it) }.groupBy { it.source.source.keyOf() }
        val foldersBySource = folders.groupBy { it.source.keyOf() }
        val savedFiltersBySource = tags.filter { isFilterTag(it) }.groupBy { it.source.source.keyOf() }
        // OpenSubsonic sources come both from the tags' sources and from musicServers; associate
        // keeps the last pair for a repeated key, so a musicServers entry overrides a tag-derived
        // source with the same key.
        val displayedOpenSubsonicSources = tags.map { tag -> tag.source.source }
            .plus(openSubsonicSources)
            .filterIsInstance<Source.OpenSubsonic>()
        val openSubsonicDisplayNamesBySourceId = displayedOpenSubsonicSources.associate { source ->
            source.keyOf() to source.displayName
        }
        // Rekordbox files are never listed; the rest sort by lowercase name, then lowercase type
        // label, then id, so "Set" and "set" of the same type end up ordered by id.
        val visibleFiles = if (showFiles) {
            files
                .filterNot { file -> file is Source.File.RekordboxFile }
                .sortedWith(compareBy<Source.File> { file -> file.name.lowercase() }.thenBy { file -> file.type.keyOf().label().lowercase() }.thenBy { file -> file.id })
        } else {
            emptyList()
        }
        val orderedKeys = orderSourceKeys(savedSourceKeys = sourceKeys, files = visibleFiles)
        // This mode applies to the fixed "All music" and hidden-tracks rows; source headers
        // compute their own mode further down.
        val dragInteraction = if (dragBlocked) {
            SidebarUiModel.DragInteraction.Blocked
        } else {
            SidebarUiModel.DragInteraction.Normal
        }

        val items = buildList {
            // The "All music" row always comes first, has an empty sourceKey, value false and is
            // never expanded, whatever expandedSources holds.
            add(
                SidebarUiModel.SidebarItem.MetricSourceItem(
                    id = "source:all",
                    title = allMusicLabel,
                    overrideTitle = labels["source:all"],
                    sourceKey = "",
                    value = false,
                    expanded = false,
                    dragInteraction = dragInteraction,
                ),
            )
            // The hidden-tracks row sits directly under "All music" and is left out entirely when
            // showHiddenTracks is false.
            if (showHiddenTracks) {
                add(
                    SidebarUiModel.SidebarItem.IdleItem(
                        id = "hidden:tracks",
                        title = "Hidden tracks",
                        overrideTitle = labels["hidden:tracks"],
                        iconKey = "eyeSlash",
                        leadingIconIsDraggable = false,
                        dragInteraction = dragInteraction,
                    ),
                )
            }

            // Each key yields a header row, unless isSourceVisible rejects it, plus its child rows
            // when the key is in expandedSources.
            orderedKeys.forEach { sourceKey ->
                if (sourceKey == "Files") {
                    // The Files header reports value true only when at least one visible file
                    // exists.
                    val hasFiles = visibleFiles.isNotEmpty()
                    add(
                        SidebarUiModel.SidebarItem.MetricSourceItem(
                            id = "source:files",
                            title = "Files",
                            overrideTitle = labels["source:files"],
                            sourceKey = "Files",
                            value = hasFiles,
                            expanded = expandedSources.contains(sourceKey),
                            dragInteraction = dragInteraction,
                        ),
                    )
                    // File children are listed at depth 1 in the sorted order computed above, with
                    // ids built by fileSourceId so the labels map can rename each file.
                    if (expandedSources.contains(sourceKey)) {
                        visibleFiles.forEach { file ->
                            add(
                                SidebarUiModel.SidebarItem.DropItem(
                                    id = fileSourceId(file.id), title = file.name,
                                    overrideTitle = labels[fileSourceId(file.id)],
                                    depth = 1, sourceKey = "Files",
                                    setKey = file.type.keyOf(),
                                    pendingDelete = false,
                                    dragInteraction = SidebarUiModel.DragInteraction.Normal,
                                ),
                            )
                        }
                    }
                    // Acts as a continue, so "Files" never reaches the SourceType lookup or
                    // SidebarModelBuilder.
                    return@forEach
                }

                // Keys whose enumName matches no SourceType constant give null instead of
                // throwing, and the builder still runs for them.
                val sourceType = runCatching { SourceType.valueOf(sourceKey.enumName()) }.getOrNull()
                val builder = SidebarModelBuilder(
                    sourceName = sourceKey,
                    sourceType = sourceType,
                    expandedFolderIds = activeFolders,
                    folders = foldersBySource[sourceKey] ?: emptyList(),
                    playlists = savedFiltersBySource[sourceKey] ?: emptyList(),
                    tags = tagsBySource[sourceKey] ?: emptyList(),
                    includeRootListChildren = true,
                    isTrackDragging = dragBlocked,
                    countLabels = labels,
                    showHiddenLists = includeHidden,
                    showGroupsAndNestedItems = showEmptyFolders,
                )
                // hasItems decides both the header's drag mode and, for Tangle, whether the header
                // appears at all.
                val hasSourceItems = builder.hasItems
                // With dragBlocked false every header is Normal; with it true, a source that has
                // items becomes an ExpandableContainer and an empty one is Blocked.
                val sourceDragInteraction = when {
                    !dragBlocked -> SidebarUiModel.DragInteraction.Normal
                    hasSourceItems -> SidebarUiModel.DragInteraction.ExpandableContainer
                    else -> SidebarUiModel.DragInteraction.Blocked
                }
                // Only "Tangle" hides its header when it has no items; every other key always
                // shows one.
                if (isSourceVisible(sourceKey, hasSourceItems)) {
                    add(
                        SidebarUiModel.SidebarItem.MetricSourceItem(
                            id = "source:$sourceKey",
                            title = openSubsonicDisplayNamesBySourceId[sourceKey] ?: sourceLabel(sourceKey),
                            overrideTitle = labels["source:$sourceKey"],
                            sourceKey = sourceKey,
                            trackCount = sourceSubtitle(sourceKey),
                            value = hasSourceItems,
                            expanded = expandedSources.contains(sourceKey),
                            dragInteraction = sourceDragInteraction,
                        ),
                    )
                }
                // Children are added whenever the key is expanded, independent of whether the
                // header itself was shown.
                if (expandedSources.contains(sourceKey)) {
                    addAll(builder.buildSidebarItems())
                }
            }
        }

        return SidebarUiModel.SidebarSection(
            id = "sources",
            title = "Sources",
            items = items,
        )
    }

    private fun buildCapturedSection(
        showCaptures: Boolean,
        hasCaptures: Boolean,
        labels: Map<String, String>,
    ): SidebarUiModel.SidebarSection {
        // Both flags must be true; if either is false the items are empty and buildSidebar drops
        // the section.
        val items = if (!showCaptures || !hasCaptures) {
            emptyList()
        } else {
            listOf(
                SidebarUiModel.SidebarItem.IdleItem(
                    id = "capture:all",
                    title = "Captured",
                    overrideTitle = labels["capture:all"],
                ),
            )
        }
        return SidebarUiModel.SidebarSection(
            id = "captured",
            title = "Captured",
            items = items,
        )
    }

    private fun buildFiltersSection(
        savedFilters: List<SavedFilter>,
        labels: Map<String, String>,
    ): SidebarUiModel.SidebarSection {
        // Hidden filters are omitted and the rest sort by title with String's natural,
        // case-sensitive order, so "Zed" comes before "abc".
        return SidebarUiModel.SidebarSection(
            id = "filters",
            title = "My filters",
            items = savedFilters
                .filterNot(SavedFilter::isHidden)
                .sortedBy { it.title }
                .map { filter ->
                    SidebarUiModel.SidebarItem.IdleItem(
                        id = filter.id,
                        title = filter.title,
                        overrideTitle = labels[filter.id],
                        iconKey = filter.payload?.iconKey,
                        hasChildren = false,
                        expanded = false,
                        leadingIconIsDraggable = true,
                    )
                },
        )
    }

    /**
     * Built with an empty title; its three rows are fixed and take no labels overrides.
     */
    private fun buildStaticRoutesSection(): SidebarUiModel.SidebarSection {
        return SidebarUiModel.SidebarSection(
            id = "static-routes",
            title = "",
            items = listOf(
                SidebarUiModel.SidebarItem.OtherItem(
                    id = "static:library",
                    title = "Library",
                ),
                SidebarUiModel.SidebarItem.OtherItem(
                    id = "static:sync-and-merge",
                    title = "Sync & resolve",
                ),
                SidebarUiModel.SidebarItem.OtherItem(
                    id = "static:settings",
                    title = "Settings",
                ),
            ),
        )
    }

    /**
     * With no visible files the saved order is returned untouched, file-source keys included.
     * Otherwise every file-source key collapses into a single "Files" entry and all keys are
     * re-sorted by label ("Files" by the literal itself), replacing the saved order.
     */
    private fun orderSourceKeys(
        savedSourceKeys: List<String>,
        files: List<Source.File>,
    ): List<String> {
        if (files.isEmpty()) return savedSourceKeys
        return savedSourceKeys
            .filterNot { it.isFileSource() }
            .plus("Files")
            .sortedWith(compareBy<String> { if (it == "Files") "Files" else it.label() })
    }

    /**
     * The same string serves as the DropItem id and as its key in the labels map, so both must
     * keep this format.
     */
    fun fileSourceId(fileId: Long): String =
        "source-child:file-source:$fileId"

    /**
     * Keeps an empty Tangle source out of the sidebar; other keys ignore hasItems here.
     */
    private fun isSourceVisible(sourceKey: String, hasItems: Boolean): Boolean = when (sourceKey) {
        "Tangle" -> hasItems
        else -> true
    }

    /**
     * "SpotifyCsv" is shown as "Spotify"; every other key uses the shared label.
     */
    private fun sourceLabel(sourceKey: String): String = when (sourceKey) {
        "SpotifyCsv" -> "Spotify"
        else -> sourceKey.label()
    }

    /**
     * Only "SpotifyCsv" gets text here, and it is passed to the header as trackCount, showing
     * "CSV".
     */
    private fun sourceSubtitle(sourceKey: String): String? = when (sourceKey) {
        "SpotifyCsv" -> "CSV"
        else -> null
    }

    /**
     * The when covers each LibraryFolderKind, so a new kind must get its own branch; tag
     * categories get a " (Tag)" suffix, e.g. "Genre (Tag)".
     */
    fun folderLabel(folder: LibraryFolder): String = when (folder.kind) {
        LibraryFolderKind.Playlist -> folder.name
        LibraryFolderKind.TagCategory -> "${folder.name} (Tag)"
    }

    fun tagDisplayName(tag: Tag): String = childKeyForTag(tag)

    /**
     * A tag whose source is PendingDeletion refuses tracks even when its capabilities allow adding
     * them.
     */
    fun acceptsTracks(tag: Tag): Boolean =
        tag.capabilities.canAddTracks && tag.source !is TagSource.PendingDeletion

    /**
     * Together with isFilterTag this splits library tags into two disjoint groups by
     * LibraryTagRules.isFilterBacked.
     */
    private fun isPlainTag(tag: Tag): Boolean =
        tag.isLibraryTag() && !LibraryTagRules.isFilterBacked(tag)

    private fun isFilterTag(tag: Tag): Boolean =
        tag.isLibraryTag() && LibraryTagRules.isFilterBacked(tag)
}
