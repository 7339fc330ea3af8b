package com.velnoro.app.ui.shell.syncresolve

/** Resolve action for a sync row or list, keyed by the tag id at its source. */
sealed interface ResolveAction {
    /**
     * Hides the row with this key for the given tag id at its source.
     */
    data class Ignore(
        override val tagIdAtSource: String,
        val rowKey: String,
    ) : ResolveAction

    data class ShowAgain(
        override val tagIdAtSource: String,
        val rowKey: String,
    ) : ResolveAction

    /**
     * Reverses the track step for one row; UndoList does the same for a whole list.
     */
    data class UndoTrack(
        override val tagIdAtSource: String,
        val rowKey: String,
    ) : ResolveAction

    /** Action for a whole list; carries no row key. */
    data class UndoList(
        override val tagIdAtSource: String,
    ) : ResolveAction

    /**
     * Every action carries this, so a handler can look up the tag whatever the case.
     */
    val tagIdAtSource: String
}
