package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.app.ui.shell.dialogs.CombineListType

/**
 * One contributing list in a suggested combination (Sync & resolve → Combine lists).
 */
data class CombineSuggestionList(
    val id: String,
    val name: String,
    val source: SourceKind,
    val type: CombineListType,
    val trackCount: Int,
    val alreadyCombined: Boolean = false,
    /** True when this list only receives tracks and pushes none back. */
    val isAddOnly: Boolean = false,
    /** Id of the source instance the list comes from; null when unknown. */
    val sourceInstanceId: Long? = null,
)

/** The suggestion rows' and the combine view model's names for a suggestion's list. */
typealias ActionListItem = CombineSuggestionList
typealias CombineSuggestionTitle = CombineSuggestionList
