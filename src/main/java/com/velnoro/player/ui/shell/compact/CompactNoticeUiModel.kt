package com.velnoro.player.ui.shell.compact

import androidx.compose.runtime.Immutable

/** Compact-scoped notice. */
@Immutable
internal data class CompactNoticeUiModel(
    val causeId: String,
    val category: CompactNoticeCategory,
    val title: String,
    val message: String?,
    val actionText: String?,
    val onAction: (() -> Unit)?,
    val progress: Float?,
    val secondaryActionText: String?,
    val onSecondaryAction: (() -> Unit)?,
)
