package com.velnoro.player.ui.shell.compact

import androidx.compose.runtime.Immutable

/**
 * State for the currently open track details. [header] is null until filled.
 */
@Immutable
data class CompactTrackDetailsUiModel(
    val body: InspectorUiState,
    val header: CompactTrackDetailsHeader? = null,
)
