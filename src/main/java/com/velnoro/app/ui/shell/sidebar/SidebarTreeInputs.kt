/*
 * Holds the state the sidebar tree is built from as one data class, whose generated equals lets
 * two snapshots be compared by value. toUiModel passes the snapshot's fields to
 * SidebarBuilder.buildSidebar and returns the resulting SidebarUiModel.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.domain.core.LibraryFolder
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.filtering.SavedFilter
import com.velnoro.p3.platform.opensubsonic.MusicServerBrand
import com.velnoro.p3.ui.screens.tracks.sidebar.SidebarBuilder
import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel

/**
 * Snapshot of the state that shapes the sidebar tree.
 */
internal data class SidebarTreeInputs(
    val filterSourceNames: List<String>,
    val expandedSourceNames: Set<String>,
    val expandedFolderIds: Set<String>,
    val allTags: List<Tag>,
    val allFolders: List<LibraryFolder>,
    val fileSourceInstances: List<Source.File>,
    val musicServers: List<Source.OpenSubsonic>,
    val musicServerBrands: Map<Long, MusicServerBrand>,
    val savedFilters: List<SavedFilter>,
    val hasAnyCaptureRecords: Boolean,
    val enableContentCapture: Boolean,
    val showHiddenLists: Boolean,
    val showGroupsAndNestedItems: Boolean,
    val showHiddenTracksInSidebar: Boolean,
) {
    /**
     * Forwards the snapshot's fields to the builder by name, and fixes the remaining options here:
     * a positional false, the header text "Library", compact rows and a shown virtual-lists
     * section. Those fixed options are the same for every snapshot.
     */
    fun toUiModel(): SidebarUiModel = SidebarBuilder.buildSidebar(
        filterSourceNames = filterSourceNames,
        expandedSourceNames = expandedSourceNames,
        expandedFolderIds = expandedFolderIds,
        allTags = allTags,
        allFolders = allFolders,
        fileSourceInstances = fileSourceInstances,
        musicServers = musicServers,
        savedFilters = savedFilters,
        false,
        libraryHeaderName = "Library",
        rowHeightCompact = true,
        showVirtualListsSection = true,
        hasAnyCaptureRecords = hasAnyCaptureRecords,
        enableContentCapture = enableContentCapture,
        showHiddenLists = showHiddenLists,
        showGroupsAndNestedItems = showGroupsAndNestedItems,
        showHiddenTracksInSidebar = showHiddenTracksInSidebar,
    )
}
