package com.velnoro.p3.ui.shell.compact.combine

import androidx.compose.runtime.Immutable
import com.velnoro.music.ui.designsystem.icons.SourceKind

/**
 * One list row of the Combine views.
 * [checked] + [checkEnabled] drive the row's include control.
 */
@Immutable
data class CombineListRowUiModel(
    val id: String,
    val name: String,
    val source: SourceKind,
    val detail: String,
    val checked: Boolean = true,
    val checkEnabled: Boolean = false,
)
