/*
 * Groups inbox rows under a single label shown as one section.
 */
package com.velnoro.app.ui.shell.inbox

data class InboxSection(
    val label: String,
    val rows: List<InboxRowModel>,
)
