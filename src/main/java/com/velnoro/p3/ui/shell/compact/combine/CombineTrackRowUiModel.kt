/*
 * One track row with its pills; hasPillNeedingCheck scans them on each read and is false when the
 * list is empty.
 */
package com.velnoro.p3.ui.shell.compact.combine

import androidx.compose.runtime.Immutable

@Immutable
data class CombineTrackRowUiModel(
    val key: String,
    val title: String,
    val artist: String,
    val pills: List<CombineTrackPillUiModel>,
    val checkListId: String? = null,
) {
    val hasPillNeedingCheck: Boolean
        get() = pills.any { it.tone == CombinePillTone.NeedsCheck }
}
