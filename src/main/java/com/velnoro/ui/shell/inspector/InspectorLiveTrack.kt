package com.velnoro.ui.shell.inspector

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.velnoro.p3.domain.core.Track2
import kotlinx.coroutines.flow.Flow

// Returns the latest emitted track for the id, or the fallback until one with a matching id arrives.
@Composable
fun rememberLiveTrack(
    id: Long?,
    fallback: Track2?,
    flowFor: (Long) -> Flow<Track2?>,
): Track2? {
    // A null or negative id skips collection and returns the fallback.
    if (id == null || id < 0) return fallback
    // Keyed on id, so a new id starts empty.
    val state = remember(id) { mutableStateOf<Track2?>(null) }
    LaunchedEffect(id) {
        flowFor(id).collect { state.value = it }
    }
    val v = state.value
    // A value still held from an earlier id is ignored until the matching one arrives.
    return if (v != null && v.id == id) v else fallback
}
