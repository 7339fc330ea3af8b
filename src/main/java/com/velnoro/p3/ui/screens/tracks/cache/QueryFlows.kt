package com.velnoro.p3.ui.screens.tracks.cache

import com.velnoro.p3.domain.filtering.FilterNode
import com.velnoro.p3.domain.filtering.TrackIdFilter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * A fixed filter node with an empty id list, usable as a distinct cache key value.
 */
val SENTINEL: FilterNode = TrackIdFilter("__sentinel__", emptyList())

// Emits whether the query is blank, only when that state changes.
fun StateFlow<String>.blankChanges(): Flow<Boolean> =
    map { it.isBlank() }.distinctUntilChanged()
