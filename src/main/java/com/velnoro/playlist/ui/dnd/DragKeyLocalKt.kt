package com.velnoro.playlist.ui.dnd

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf

/**
 * The drag key state provided to the subtree, or null when none is provided.
 */
val LocalDragKey: ProvidableCompositionLocal<State<String>?> =
    compositionLocalOf { null }
