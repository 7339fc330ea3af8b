/*
 * Holds an id, a label and a source name as one immutable value.
 */
package com.velnoro.ui.shell.compact.select

import androidx.compose.runtime.Immutable

@Immutable
data class CompactCreateListSource(
    val id: String,
    val label: String,
    val sourceName: String,
)
