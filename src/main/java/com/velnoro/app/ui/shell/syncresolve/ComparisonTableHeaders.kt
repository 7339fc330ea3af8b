/*
 * Supplies an ordered list of eight column labels, ending with the sources column.
 */
package com.velnoro.app.ui.shell.syncresolve

internal object ComparisonTableHeaders {
    val labels = listOf(
        "Title",
        "Artist",
        "Duration",
        "Album",
        "Release date",
        "BPM",
        "Key",
        "Sources",
    )
}
