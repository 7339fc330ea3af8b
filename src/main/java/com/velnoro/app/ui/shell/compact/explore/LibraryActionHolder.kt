package com.velnoro.app.ui.shell.compact.explore

/** Mutable holder for the current content value. */
internal class LibraryActionHolder(
  var action: ChangesCardContent? = null,
)
