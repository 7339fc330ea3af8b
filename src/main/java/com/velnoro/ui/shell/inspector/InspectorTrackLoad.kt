package com.velnoro.ui.shell.inspector

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.velnoro.p3.domain.core.Track2

/**
 * Load vedlejších dat per-track bez opakování práce při každé rekompozici.
 *
 * `loader` běží výhradně v effectu klíčovaném trackem (`LaunchedEffect(track)`) →
 * spouští se znovu pouze při změně tracku. Výsledek i klíč trackId se drží v jednom
 * state, takže se nikdy nesmíchá track A s daty tracku B. Vrací [fallback], dokud
 * load pro aktuální track neproběhne nebo když loader vrátí null.
 */
@Composable
fun <T> rememberLoadedForTrack(
    track: Track2,
    fallback: T,
    loader: suspend (Track2) -> T,
): T {
    // Atomický pár (loadedTrackId, value): value vždy patří právě loadedTrackId.
    val state = remember { mutableStateOf<Pair<Long, T>?>(null) }
    // Keyed on the track object, so the effect restarts on any track change. Storing the id with
    // the result lets a late load for an older track be ignored.
    LaunchedEffect(track) { state.value = track.id to loader(track) }
    val s = state.value
    // A null result also yields fallback, so callers never see null unless fallback is null.
    return if (s != null && s.first == track.id) s.second ?: fallback else fallback
}
