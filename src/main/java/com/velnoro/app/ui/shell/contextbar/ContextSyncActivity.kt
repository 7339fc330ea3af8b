package com.velnoro.app.ui.shell.contextbar

/**
 * A surface's own sync activity for the context-bar identity glyph.
 */
data class ContextSyncActivity(
  val inProgress: Boolean = false,
  val restoring: Boolean = false,
  val blocked: Boolean = false,
)
