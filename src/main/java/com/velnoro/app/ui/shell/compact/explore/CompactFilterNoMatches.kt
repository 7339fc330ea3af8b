/*
 * Describes the empty state shown when filters match nothing, with an optional chip to remove.
 */
package com.velnoro.app.ui.shell.compact.explore

import com.velnoro.p3.ui.filterstate.ColumnSelection

data class CompactFilterNoMatches(
    val title: String,
    val body: String?,
    val removeChip: ColumnSelection?,
    val clearLabel: String?,
    val removeChipLabel: String? = removeChip?.displayText,
) {
    /**
     * Adds curly quotes unless the label already has one, e.g. Rock becomes Remove “Rock”; a null
     * label gives null.
     */
    val removeActionText: String?
        get() = removeChipLabel?.let { value ->
            if ('\u201C' in value || '\u201D' in value) {
                "Remove $value"
            } else {
                "Remove \u201C$value\u201D"
            }
        }
}
