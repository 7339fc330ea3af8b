package com.velnoro.tangle.ui.shell.compact.sharedplaylist

import androidx.compose.runtime.Immutable

/**
 * An in-app notice; [action] and [actionLabel] are optional.
 */
@Immutable
data class SharedNoticeUiModel(
    val tone: SharedNoticeTone,
    val title: String,
    val body: String?,
    val action: SharedNoticeAction? = null,
    val actionLabel: String? = null,
)
