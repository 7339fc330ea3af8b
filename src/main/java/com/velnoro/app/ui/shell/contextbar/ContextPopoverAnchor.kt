package com.velnoro.app.ui.shell.contextbar

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

/**
 * Window placement of the context-bar trigger chip, used to position the popover at the
 * trigger's corner.
 */
internal data class ContextPopoverAnchor(
  val position: IntOffset,
  val size: IntSize,
)
