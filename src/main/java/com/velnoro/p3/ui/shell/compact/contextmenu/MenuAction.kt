package com.velnoro.p3.ui.shell.compact.contextmenu

import com.velnoro.ui.shell.compact.select.CompactListInspectorAction
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListActionRowUiModel

/**
 * Sealed, so a when over actions must handle every case listed here.
 */
internal sealed interface MenuAction {
    /** A shared list action row picked from the menu. */
    data class Shared(
        val row: SharedListActionRowUiModel,
    ) : MenuAction

    /** A new list inside the list identified by [targetId]. */
    data class NewListIn(
        val targetId: String,
    ) : MenuAction

    /**
     * Carries no data; one shared instance, compared by identity.
     */
    data object Duplicate : MenuAction

    data object CombineLists : MenuAction

    data object Detach : MenuAction

    /** An inspector action offered from the menu. */
    data class Inspector(
        val action: CompactListInspectorAction,
    ) : MenuAction
}
