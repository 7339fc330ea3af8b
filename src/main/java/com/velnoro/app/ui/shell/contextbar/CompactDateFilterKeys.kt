package com.velnoro.app.ui.shell.contextbar

import com.velnoro.p3.domain.filtering.RelativeDateUnit

/** Focus keys for the compact date filter's unit cards. */
object CompactDateFilterKeys {
    /**
     * Each unit gets a distinct key from its enum name, so renaming a unit changes its key.
     */
    fun relativeUnit(unit: RelativeDateUnit): String = "compact-date-filter-unit-${unit.name}"
}
