package com.velnoro.app.ui.shell.compact.explore

import androidx.compose.runtime.Composable

/** Mutable holder for a composable content lambda. */
internal class ContentSlot {
  /**
   * Null means no content has been set, so callers must check before invoking.
   */
  var content: (@Composable () -> Unit)? = null
}
