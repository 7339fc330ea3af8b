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

/**
 * A section's body when its scan found nothing: the wide card shows [title] over [description];
 * the compact card one line, [accessibilityDescription], which says both.
 */
data class SyncResolveEmptyState(
    val title: String,
    val description: String,
    val accessibilityDescription: String,
) {
    val compactMessage: String get() = accessibilityDescription
}
