package com.velnoro.app.ui.shell.compact.library

/**
 * Stable `testTag`s for the interactive library-in-Search affordances. Derived from
 * the filter so the per-chip tag is a pure function of the [CompactLibrarySearchFilter].
 */
internal object CompactLibrarySearchTags {
    /**
     * One tag per filter chip, keyed on the enum name, so renaming a filter constant changes its
     * tag.
     */
    fun searchFilterTag(filter: CompactLibrarySearchFilter): String =
        "compact-library-search-filter-${filter.name}"

    /**
     * Same enum-name key as the chip tag, so the two never collide.
     */
    fun seeAllTag(filter: CompactLibrarySearchFilter): String =
        "compact-library-search-see-all-${filter.name}"
}
