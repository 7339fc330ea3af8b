package com.velnoro.ui.shell.compact.select

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * onClick is a lambda, so equality depends on lambda identity; subLabel stays optional.
 */
@Immutable
data class CompactListDetailRow(
    val icon: ImageVector,
    val label: String,
    val subLabel: String? = null,
    val testTag: String,
    val onClick: () -> Unit,
)
