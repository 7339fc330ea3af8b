/*
 * Pairs notice rows with detail rows; both lists default to empty.
 */
package com.velnoro.ui.shell.compact.select

import androidx.compose.runtime.Immutable

@Immutable
data class CompactListDetails(
    val notices: List<CompactListRow> = emptyList(),
    val rows: List<CompactListDetailRow> = emptyList(),
) {
    companion object {
        /**
         * One shared instance with both lists empty.
         */
        val EMPTY = CompactListDetails()
    }
}
