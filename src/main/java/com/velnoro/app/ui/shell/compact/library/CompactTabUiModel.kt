/*
 * Describes one compact tab as an id, label, icon and test tag, plus a badge count that defaults
 * to zero.
 */
package com.velnoro.app.ui.shell.compact.library

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.vector.ImageVector

@Immutable
internal data class CompactTabUiModel(
    val id: String,
    val label: String,
    val icon: ImageVector,
    val testTag: String,
    val badgeCount: Int = 0,
)
