/*
 * Holds the data for one list offered as a candidate for combining.
 */
package com.velnoro.app.ui.shell.dialogs

import com.velnoro.music.ui.designsystem.icons.SourceKind

/**
 * Defaults leave a candidate not read-only, not add-only, ungrouped and unlocked, with no source
 * instance id.
 */
data class CombineListCandidate(
    val id: String,
    val name: String,
    val source: SourceKind,
    val type: CombineListType,
    val lastUsedOrder: Int,
    val isReadOnly: Boolean = false,
    val isAddOnly: Boolean = false,
    val selectionGroupId: String? = null,
    val isSelectionLocked: Boolean = false,
    val sourceInstanceId: Long? = null
)
