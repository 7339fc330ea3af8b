/*
 * Holds one snapshot of the inbox screen: the active tab, grouped rows, per-tab counts, an
 * optional problem or empty state, and loading and offline flags.
 */
package com.velnoro.app.ui.shell.inbox

data class InboxScreenModel(
    val tab: InboxTab,
    val sections: List<InboxSection>,
    val newCount: Int,
    val keptCount: Int,
    val dismissedCount: Int,
    val followingCount: Int,
    val problem: String?,
    val empty: InboxEmpty?,
    val loading: Boolean,
    val offline: Boolean,
)
