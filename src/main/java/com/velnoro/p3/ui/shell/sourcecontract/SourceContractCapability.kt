/*
 * Pairs an icon with a text label for one listed capability.
 */
package com.velnoro.p3.ui.shell.sourcecontract

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.vector.ImageVector

@Immutable
data class SourceContractCapability(
    val icon: ImageVector,
    val label: String,
)
