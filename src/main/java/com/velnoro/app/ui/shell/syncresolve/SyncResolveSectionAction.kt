package com.velnoro.app.ui.shell.syncresolve

/**
 * An optional section-header action: its label, click handler, enabled and
 * [loading] state, and test tag.
 */
data class SyncResolveSectionAction(
    val label: String,
    val onClick: () -> Unit,
    val enabled: Boolean,
    val loading: Boolean = false,
    val testTag: String,
)
