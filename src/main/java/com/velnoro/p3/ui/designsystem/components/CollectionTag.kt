/*
 * Pairs a display label with a SourceKind value in one immutable value.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.runtime.Immutable
import com.velnoro.music.ui.designsystem.icons.SourceKind

@Immutable
data class CollectionTag(
    val label: String,
    val source: SourceKind,
)
