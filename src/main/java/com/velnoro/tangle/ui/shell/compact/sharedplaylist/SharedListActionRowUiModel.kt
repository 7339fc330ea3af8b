/*
 * One action row whose kind, label and optional subtitle drive its derived flags.
 */
package com.velnoro.tangle.ui.shell.compact.sharedplaylist

import androidx.compose.runtime.Immutable

@Immutable
internal data class SharedListActionRowUiModel(
    val kind: SharedListRowKind,
    val label: String,
    val subtitle: String? = null,
) {
    /**
     * True for every kind except RenameLocked.
     */
    val canRename: Boolean
        get() = kind != SharedListRowKind.RenameLocked
    /**
     * True only for the Leave kind.
     */
    val isLeaveAction: Boolean
        get() = kind == SharedListRowKind.Leave
}
