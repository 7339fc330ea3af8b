/*
 * Describes one context menu row as immutable data, generic over the type of action it carries.
 */
package com.velnoro.p3.ui.shell.compact.contextmenu

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A row is non-destructive and enabled unless told otherwise, and its icon may be null.
 */
@Immutable
internal data class CompactMenuItem<A>(
    val action: A,
    val label: String,
    val icon: ImageVector?,
    val testTag: String,
    val destructive: Boolean = false,
    val enabled: Boolean = true,
)
