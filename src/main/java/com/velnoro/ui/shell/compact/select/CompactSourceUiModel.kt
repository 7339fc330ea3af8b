/*
 * Holds one source entry's labels, kind, selection, expansion, sync state and child rows.
 */
package com.velnoro.ui.shell.compact.select

import androidx.compose.runtime.Immutable
import com.velnoro.music.ui.designsystem.icons.SourceKind

/**
 * Marks the class stable for Compose despite its List field, so recomposition can skip equal
 * instances.
 */
@Immutable
data class CompactSourceUiModel(
    val itemId: String,
    val sourceName: String,
    val label: String,
    val countLabel: String?,
    val kind: SourceKind,
    val selected: Boolean,
    val hasChildren: Boolean,
    val isExpanded: Boolean,
    val isSyncing: Boolean,
    val isRestoring: Boolean,
    val children: List<CompactSelectRowUiModel>,
    val childrenLoaded: Boolean
)
