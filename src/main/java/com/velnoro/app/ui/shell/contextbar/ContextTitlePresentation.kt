package com.velnoro.app.ui.shell.contextbar

/** Title with an optional suffix and suffix tooltip. */
internal data class ContextTitlePresentation(
  val title: String,
  val suffix: String? = null,
  val suffixTooltip: String? = null,
)
