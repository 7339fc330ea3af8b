/*
 * Holds the whole state of the compact selection screen: loading flag, optional top rows, pinned
 * and combined list rows, sources, filters, sync progress and list-creation sources.
 */
package com.velnoro.ui.shell.compact.select

/**
 * Every property has a default, so CompactSelectUiModel() describes a not-loading state with null
 * rows, empty lists and zero pending syncs.
 */
data class CompactSelectUiModel(
    val loading: Boolean = false,
    val library: CompactSelectTopRow? = null,
    val captured: CompactSelectTopRow? = null,
    val hiddenTracks: CompactSelectTopRow? = null,
    val pinned: List<CompactSelectRowUiModel> = emptyList(),
    val combinedLists: List<CompactSelectRowUiModel> = emptyList(),
    val sources: List<CompactSourceUiModel> = emptyList(),
    val searchSources: List<CompactSourceUiModel>? = null,
    val filters: List<CompactSelectRowUiModel> = emptyList(),
    val hasAnyLists: Boolean = true,
    val syncPendingCount: Int = 0,
    val syncSummary: String? = null,
    val createListSources: List<CompactCreateListSource> = emptyList()
)
