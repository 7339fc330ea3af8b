/*
 * Holds a shared composable that draws the syncing icon at 24 size.
 */
package com.velnoro.ui.shell.compact.select

import androidx.compose.runtime.Composable
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.player.ui.shell.compact.CompactSyncingIcon

object ComposableSingletons {
  /**
   * The object initializes this once, so every caller reuses one lambda.
   */
  val iconContent: @Composable () -> Unit = {
    CompactSyncingIcon(size = TangleIconSize.Icon24)
  }
}
