/*
 * Holds the tracks screen's current saved filter, search text and filter payload as three separate
 * nullable state flows. Each is read through a read-only StateFlow and replaced only through its
 * setter, and setting a value equal to the one held emits nothing.
 */
package com.velnoro.p3.ui.screens.tracks.presets

import com.velnoro.p3.domain.filtering.SavedFilter
import com.velnoro.p3.domain.filtering.SavedUiFilterPayload
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class FilterStateStore {
    private val _filter = MutableStateFlow<SavedFilter?>(null)
    val filter: StateFlow<SavedFilter?> = _filter.asStateFlow()

    val filterValue: SavedFilter? get() = _filter.value

    fun setFilter(value: SavedFilter?) {
        _filter.value = value
    }

    private val _search = MutableStateFlow<String?>(null)
    val search: StateFlow<String?> = _search.asStateFlow()

    fun setSearch(value: String?) {
        _search.value = value
    }

    private val _payload = MutableStateFlow<SavedUiFilterPayload?>(null)
    val payload: StateFlow<SavedUiFilterPayload?> = _payload.asStateFlow()

    val payloadValue: SavedUiFilterPayload? get() = _payload.value

    fun setPayload(value: SavedUiFilterPayload?) {
        _payload.value = value
    }

    /**
     * Resets filter, search and payload to null.
     */
    fun clear() {
        // The flows update one after another, so a collector of several may briefly see the filter
        // cleared while search and payload still hold old values.
        setFilter(null)
        setSearch(null)
        setPayload(null)
    }
}
