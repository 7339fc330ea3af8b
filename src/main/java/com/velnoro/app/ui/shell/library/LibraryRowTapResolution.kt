package com.velnoro.app.ui.shell.library

/**
 * How a tap on a library row was read: whether meta or ctrl was held and whether the compact
 * inspector should open.
 */
data class LibraryRowTapResolution(
    val metaOrCtrl: Boolean,
    val openCompactInspector: Boolean,
)
