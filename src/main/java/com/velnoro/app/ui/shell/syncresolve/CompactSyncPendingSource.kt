/*
 * Pairs a source with its display name and pending change count.
 */
package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.p3.domain.core.Source

data class CompactSyncPendingSource(
    val source: Source,
    val name: String,
    val changes: Int,
)
