package com.velnoro.ui.shell.compact.select

import androidx.compose.runtime.Immutable

/** A notice shown in the list-details inspector, with an optional inline action. */
@Immutable
data class CompactListNotice(
    val text: String,
    val critical: Boolean = false,
    /** When set together with [onTap], the notice shows an action button with this label. */
    val buttonText: String? = null,
    val onTap: (() -> Unit)? = null,
)

/** A list-details notice under the name the details hold and the mapper builds it by. */
typealias CompactListRow = CompactListNotice
