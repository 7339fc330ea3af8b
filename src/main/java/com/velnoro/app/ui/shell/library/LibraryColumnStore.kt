/*
 * Keeps the library track table's column layout, loading it from preferences in the background and
 * writing changes back. Saved columns live in columnsState; the public columns flow merges them
 * with the attribute-presence settings through ColumnVisibility.addMissingColumns, so it updates
 * whenever either changes. Saves update the in-memory state at once and persist afterwards, and
 * read and write failures are swallowed.
 */
package com.velnoro.app.ui.shell.library

import com.velnoro.p3.data.preferences.ColumnLayout
import com.velnoro.p3.data.preferences.ColumnSpec
import com.velnoro.p3.data.preferences.PreferencesStore
import com.velnoro.p3.domain.core.TrackAttributePresence
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

internal class LibraryColumnStore(
    private val preferences: PreferencesStore,
    private val settingsFlow: StateFlow<TrackAttributePresence>,
    private val scope: CoroutineScope,
) {

    private val columnsState = MutableStateFlow<List<ColumnSpec>>(emptyList())

    /**
     * Eager sharing collects from the start, and the initial value already adds columns for the
     * current settings, so readers get a layout before loading finishes.
     */
    val columns: StateFlow<List<ColumnSpec>> = combine(
        columnsState,
        settingsFlow,
    ) { columns, settings ->
        ColumnVisibility.addMissingColumns(columns, settings)
    }.stateIn(
        scope = scope,
        started = SharingStarted.Eagerly,
        initialValue = ColumnVisibility.addMissingColumns(emptyList(), settingsFlow.value),
    )

    init {
        scope.launch {
            // A failed read leaves an empty list, which columns then fills from the settings.
            columnsState.value = runCatching { loadColumns() }.getOrDefault(emptyList())
        }
    }

    fun saveColumns(columns: List<ColumnSpec>) {
        val synced = ColumnVisibility.syncVisibility(columns, settingsFlow.value)
        columnsState.value = synced
        scope.launch {
            runCatching {
                // Stores the synced list rather than the caller's, so storage matches
                // columnsState.
                preferences.write(TracksColumnsStorageKey, ColumnLayout(columns = synced))
            }
        }
    }

    private suspend fun loadColumns(): List<ColumnSpec> {
        // The current key wins; the older keys are tried only when it holds nothing.
        val saved = preferences.read(TracksColumnsStorageKey)
        if (saved != null) return saved.columns

        // Fall back to layouts stored under older keys; their visibility is reset.
        val legacy =
            preferences.read(LegacyTracksColumnsStorageKey)
                ?: preferences.read(LegacyRedesignTracksColumnsStorageKey)
        return ColumnVisibility.resetVisibility(legacy?.columns ?: emptyList())
    }

    private companion object {
        const val TracksColumnsStorageKey = "library-tracks-v2"
        const val LegacyTracksColumnsStorageKey = "library-tracks"
        const val LegacyRedesignTracksColumnsStorageKey = "redesign-library-tracks"
    }
}
