package com.velnoro.app.ui.shell.compact.library

/** Stable `testTag`s for the library row overlay affordances. */
internal object CompactLibraryRowTags {
    /**
     * Tags embed itemId verbatim, so rows with equal ids share tags.
     */
    fun rowTag(itemId: String): String = "compact-library-row:$itemId"

    /** The row's trailing overflow (⋮) button. */
    fun rowOptionsTag(itemId: String): String = "compact-library-row-options:$itemId"

    /** Reorder row actions for pinned rows. */
    fun pinnedUpTag(itemId: String): String = "compact-library-pinned-up:$itemId"

    /**
     * Each pinned action has its own prefix, so the up, down and unpin tags for one item never
     * collide.
     */
    fun pinnedDownTag(itemId: String): String = "compact-library-pinned-down:$itemId"

    /**
     * Same itemId suffix as the row tag.
     */
    fun pinnedUnpinTag(itemId: String): String = "compact-library-pinned-unpin:$itemId"
}
