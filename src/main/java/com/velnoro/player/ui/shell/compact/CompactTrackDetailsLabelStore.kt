/*
 * Holds an optional label name for the track details, marked immutable for Compose.
 */
package com.velnoro.player.ui.shell.compact

import androidx.compose.runtime.Immutable

@Immutable
data class CompactTrackDetailsLabelStore(
    val labelName: String?,
)
