/*
 * Pairs a label and vector icon with an onClick callback, visible only inside this module.
 */
package com.velnoro.player.ui.shell.compact

import androidx.compose.ui.graphics.vector.ImageVector

internal data class CompactQuickAction(
  val label: String,
  val icon: ImageVector,
  val onClick: () -> Unit
)
