package com.velnoro.p3.ui.screens.tracks.sidebar

import com.velnoro.p3.domain.core.SourceInfo
import com.velnoro.p3.domain.core.SourceRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn

/**
 * Holds the sidebar's selection state and the flows it derives from the repository's sources.
 */
class SourceListViewModel(
    repository: SourceRepository,
    scope: CoroutineScope,
) {

    /**
     * Null means no selection; setQuery stores null for blank input, so an empty or whitespace
     * string never reaches collectors.
     */
    private val queryState = MutableStateFlow<String?>(null)
    val query: StateFlow<String?> = queryState.asStateFlow()

    /** Secondary selection, set only together with [query] and cleared whenever [query] is set alone. */
    private val secondaryState = MutableStateFlow<String?>(null)
    /**
     * Read-only view; callers change it only through setQueryAndSecondary or clear it through
     * setQuery.
     */
    val secondary: StateFlow<String?> = secondaryState.asStateFlow()

    /**
     * Starts empty and is exposed read-only.
     */
    private val selectionState = MutableStateFlow<Set<String>>(emptySet())
    val selection: StateFlow<Set<String>> = selectionState.asStateFlow()

    /** All sources, including disabled ones; [active] and [folderNames] both derive from this one flow. */
    private val sources: StateFlow<List<SourceInfo>> = repository.observeAllIncludingDisabled()
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    /** Whether any active source resolves to at least one folder. */
    val active: StateFlow<Boolean> = ActiveSourceFlow(sources)
        .distinctUntilChanged()
        .stateIn(scope, SharingStarted.Eagerly, false)

    /** The sidebar's name keys derived from [sources]. */
    val folderNames: StateFlow<List<String>> = FolderNameFlow(sources)
        .distinctUntilChanged()
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    /** Set the selection. Null or blank clears it. */
    fun setQuery(s: String?) {
        // Blank values such as "  " become null, so observers see one state for "nothing
        // selected".
        queryState.value = if (s.isNullOrBlank()) null else s
        // Setting the primary selection alone always clears the secondary one.
        secondaryState.value = null
    }

    /** Set the primary and secondary selection in one call. */
    fun setQueryAndSecondary(query: String, secondary: String) {
        // Neither value is blank-checked here, unlike setQuery, so an empty string is stored as
        // is.
        queryState.value = query
        // Collectors may briefly see the new query with the old secondary value, because the two
        // flows update one after another.
        secondaryState.value = secondary
    }
}
