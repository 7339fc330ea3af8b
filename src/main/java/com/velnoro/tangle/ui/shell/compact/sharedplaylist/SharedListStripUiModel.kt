/*
 * Holds the avatar initials and one text line for a strip.
 */
package com.velnoro.tangle.ui.shell.compact.sharedplaylist

import androidx.compose.runtime.Immutable

@Immutable
data class SharedListStripUiModel(
    val avatarInitials: List<String>,
    val line: String,
)
