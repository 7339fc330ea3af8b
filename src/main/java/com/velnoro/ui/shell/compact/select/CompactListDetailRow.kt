package com.velnoro.ui.shell.compact.select

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * onTap is a lambda, so equality depends on lambda identity; subtitle stays optional.
 */
@Immutable
data class CompactListDetailRow(
    val symbol: ImageVector,
    val title: String,
    val subtitle: String? = null,
    val stableKey: String,
    val onTap: () -> Unit,
)
