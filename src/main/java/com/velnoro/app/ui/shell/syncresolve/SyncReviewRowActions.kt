/*
 * Immutable boolean flags for one review row; only canUndo and undone lack defaults, and
 * showsChipAtRest defaults to true.
 */
package com.velnoro.app.ui.shell.syncresolve

internal data class SyncReviewRowActions(
    val canUndo: Boolean,
    val undone: Boolean,
    val willIgnore: Boolean = false,
    val canIgnore: Boolean = false,
    val ignored: Boolean = false,
    val showsMenu: Boolean = false,
    val showsChipAtRest: Boolean = true,
)
