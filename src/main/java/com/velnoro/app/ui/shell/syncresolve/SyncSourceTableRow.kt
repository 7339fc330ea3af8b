/*
 * One row of the sync sources table; children holds nested rows of the same type, forming a tree.
 */
package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.p3.domain.core.Source
import com.velnoro.music.ui.designsystem.icons.SourceKind

data class SyncSourceTableRow(
    val providerKind: SourceKind,
    val name: String,
    val status: SyncSourceStatusData,
    val actions: SyncSourceActionState,
    val connectedSource: Source? = null,
    val settingsAvailable: Boolean = true,
    val children: List<SyncSourceTableRow> = emptyList(),
) {
    /**
     * Reads providerKind on each access and stores nothing of its own.
     */
    val kind: SourceKind get() = providerKind

    /** Whether the row's source opens in the settings. */
    val isLinkable: Boolean get() = settingsAvailable
}
