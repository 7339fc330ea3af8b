package com.velnoro.p3.ui.shell.compact.refresh

import androidx.compose.runtime.Immutable
import com.velnoro.music.ui.designsystem.icons.SourceKind

/** One source row of the library target. */
@Immutable
data class PullRefreshSourceRowUiModel(
    val id: String,
    val name: String,
    val sourceKind: SourceKind,
    val detail: String?,
    val syncsHere: Boolean,
)
