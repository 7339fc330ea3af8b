/*
 * Describes one pill on a track row: its list, source, label and tone, plus an optional mark,
 * tooltip and extra labels, with opensCheck defaulting to false.
 */
package com.velnoro.p3.ui.shell.compact.combine

import androidx.compose.runtime.Immutable
import com.velnoro.music.ui.designsystem.icons.SourceKind

@Immutable
data class CombineTrackPillUiModel(
    val listId: String,
    val source: SourceKind,
    val label: String,
    val tone: CombinePillTone,
    val opensCheck: Boolean = false,
    val mark: CombineTrackMark? = null,
    val tooltip: String? = null,
    val visibleLabel: String? = null,
    val listLabel: String? = null,
)
