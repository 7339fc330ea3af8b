package com.velnoro.app.ui.shell.library

import com.velnoro.p3.data.preferences.ColumnSpec
import com.velnoro.p3.domain.core.TrackAttributePresence

// Visibility rules for the filterable attribute columns (color, BPM, star
// rating): by default such a column is shown only while its attribute is
// present. Unknown presence (null) leaves every column shown.
object ColumnVisibility {
    private val filterableKeys = setOf("color", "bpm", "starRating")

    /**
     * A filterable column is shown only when [presence] reports its attribute
     * present. A null [presence] and non-filterable keys are always visible.
     */
    fun isColumnVisible(
        presence: TrackAttributePresence?,
        key: String,
    ): Boolean =
        when (key) {
            "color" -> presence?.hasColor ?: true
            "bpm" -> presence?.hasBpm ?: true
            "starRating" -> presence?.hasStarRating ?: true
            else -> true
        }

    /**
     * Appends an entry for every known column missing from [list] and derives
     * explicit visibility for filterable columns that have none yet. Returns
     * [list] unchanged while [presence] is null.
     */
    fun addMissingColumns(
        list: List<ColumnSpec>,
        presence: TrackAttributePresence?,
    ): List<ColumnSpec> {
        // Without known presence nothing is added or derived, so a config loaded before presence
        // arrives keeps its stored values untouched.
        if (presence == null) return list
        // Keys already listed keep their position and settings; duplicates in the list are tolerated
        // because only membership is checked.
        val known = list.mapTo(mutableSetOf()) { it.key }
        // New columns go at the end in the registry order with default settings.
        val withAll = list + createLibraryColumns().filter { it.key !in known }.map { ColumnSpec(it.key) }
        return withAll.map { spec ->
            if (spec.key in filterableKeys && spec.visible == null) {
                // Freezes the current rule as an explicit value, so a later presence change does not
                // flip a column the user already saw.
                spec.copy(visible = isColumnVisible(presence, spec.key))
            } else {
                spec
            }
        }
    }

    /**
     * Drops an explicit visibility override once it simply mirrors the computed
     * rule, so the config only records overrides that change the effective
     * visibility.
     */
    fun syncVisibility(
        list: List<ColumnSpec>,
        presence: TrackAttributePresence?,
    ): List<ColumnSpec> =
        list.map { spec ->
            if (spec.key in filterableKeys && spec.visible == isColumnVisible(presence, spec.key)) {
                // A null presence makes every rule true, so an explicit true is dropped and an
                // explicit false is kept.
                spec.copy(visible = null)
            } else {
                spec
            }
        }

    /** Clears explicit "shown" overrides on the filterable columns. */
    fun resetVisibility(list: List<ColumnSpec>): List<ColumnSpec> =
        list.map { spec ->
            if (spec.key in filterableKeys && spec.visible == true) spec.copy(visible = null) else spec
        }
}
