package com.velnoro.app.ui.shell.contextbar

import com.velnoro.p3.domain.filtering.RelativeDateUnit

/** Focus keys for the compact date filter's unit cards. */
object CompactDateFilterKeys {
    /**
     * Each unit gets a distinct key from its enum name, so renaming a unit changes its key.
     */
    fun relativeUnit(unit: RelativeDateUnit): String = "compact-date-filter-unit-${unit.name}"

    /** A quick pick's card, by its label. */
    fun presetKey(label: String): String = "compact-date-filter-preset-$label"
}
