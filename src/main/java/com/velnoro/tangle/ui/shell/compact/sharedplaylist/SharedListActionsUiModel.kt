/*
 * Groups the shared list's action rows: a list of top rows plus optional rename-locked and leave
 * rows, both defaulting to null.
 */
package com.velnoro.tangle.ui.shell.compact.sharedplaylist

import androidx.compose.runtime.Immutable

@Immutable
internal data class SharedListActionsUiModel(
    val topRows: List<SharedListActionRowUiModel>,
    val renameLocked: SharedListActionRowUiModel? = null,
    val leave: SharedListActionRowUiModel? = null,
)
