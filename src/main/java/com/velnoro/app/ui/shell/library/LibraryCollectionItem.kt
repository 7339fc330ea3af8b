/*
 * Holds one library collection entry: its label, main source kind, optional link group id and
 * extra sources.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.runtime.Immutable
import com.velnoro.music.ui.designsystem.icons.SourceKind

@Immutable
data class LibraryCollectionItem(
    val label: String,
    val source: SourceKind,
    val linkGroupId: String? = null,
    val extraSources: List<SourceKind> = emptyList(),
)
