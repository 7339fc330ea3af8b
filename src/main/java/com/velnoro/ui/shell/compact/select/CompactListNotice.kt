package com.velnoro.ui.shell.compact.select

import androidx.compose.runtime.Immutable

/** A notice shown in the list-details inspector, with an optional inline action. */
@Immutable
data class CompactListNotice(
    val text: String,
    val warning: Boolean = false,
    /** When set together with [onAction], the notice shows an action button with this label. */
    val actionLabel: String? = null,
    val onAction: (() -> Unit)? = null,
)
