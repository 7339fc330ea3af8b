package com.velnoro.trackmatch.ui.shell.combine

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The key of the track the match review plays (a found track's id at its source, or
 * [libraryTrackKey] for a library track); null while nothing plays. Without a provider nothing
 * plays.
 */
val getPlayingTrackLocal: ProvidableCompositionLocal<StateFlow<String?>> =
    staticCompositionLocalOf { MutableStateFlow(null) }
