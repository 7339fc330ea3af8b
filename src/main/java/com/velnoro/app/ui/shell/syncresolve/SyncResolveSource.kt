package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.p3.domain.core.SourceInfo
import com.velnoro.p3.platform.sync.SyncState

/**
 * A source with its table row and its sync state, if any.
 */
internal class SyncResolveSource(
    val info: SourceInfo,
    val item: SyncSourceTableRow,
    val syncState: SyncState?,
)
