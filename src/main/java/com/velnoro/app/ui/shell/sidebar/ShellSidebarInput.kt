package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.domain.core.LibraryFolder
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceInfo
import com.velnoro.p3.domain.core.SourceTypes
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.filtering.SavedFilter
import com.velnoro.p3.platform.opensubsonic.MusicServerBrand

/**
 * Inputs the sidebar needs: sources, tags, folders, saved filters and display toggles.
 */
data class ShellSidebarInput(
    val sourceInfos: List<SourceInfo>,
    val sourcesSettled: Boolean = true,
    val syncableSourceInfos: List<SourceInfo>,
    val filterSourceNames: List<String>,
    val expandedSourceNames: Set<String>,
    val expandedFolderIds: Set<String>,
    val allTags: List<Tag>,
    val allFolders: List<LibraryFolder>,
    val savedFilters: List<SavedFilter>,
    val hasAnyCaptureRecords: Boolean,
    val enableContentCapture: Boolean,
    val showHiddenLists: Boolean = false,
    /**
     * Map of source name → live connectivity.
     *
     * `null` (the default) is treated as "everything connected" — `isConnected(name)` returns
     * `true` for any name when the map is null.
     */
    val liveConnectedBySourceName: Map<String, Boolean>? = null,
    val musicServerBrands: Map<Long, MusicServerBrand> = emptyMap(),
) {
    /**
     * Only sources whose source is a Source.File count, and file types that SourceTypes excludes
     * are dropped too. This is recomputed from sourceInfos on every read, so the list is not
     * cached.
     */
    val fileSources: List<Source.File>
        get() = sourceInfos.mapNotNull { it.source as? Source.File }
            .filter { !SourceTypes.isExcludedFromFileSources(it.type) }

    /**
     * Any SourceInfo whose source is not Source.OpenSubsonic is skipped, and no further type
     * filter is applied.
     */
    val openSubsonicSources: List<Source.OpenSubsonic>
        get() = sourceInfos.mapNotNull { it.source as? Source.OpenSubsonic }

    /** True if [liveConnectedBySourceName] marks [sourceName] as connected.
     *  Returns `true` when [liveConnectedBySourceName] is null. */
    fun isConnected(sourceName: String): Boolean {
        // A null map means connectivity is unknown, so every source is reported as connected.
        val live = liveConnectedBySourceName ?: return true
        // A name missing from a non-null map counts as disconnected; only an explicit true entry
        // counts as connected.
        return live[sourceName] == true
    }
}
