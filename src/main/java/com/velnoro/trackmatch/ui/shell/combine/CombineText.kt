package com.velnoro.trackmatch.ui.shell.combine

import com.velnoro.p3.domain.combine.CombineMatch

/**
 * For example, link group 42 gives "combined:42".
 */
fun combinedKey(linkGroupId: Long): String = "combined:$linkGroupId"

/** Describes how many of the tracks of [name] were found, need a check or couldn't be searched. */
fun matchSummary(name: String, match: CombineMatch): String = buildString {
    // For example, 3 found of 5 with 1 failed gives "Found 3 of 5 tracks for “Mix”. Sync to add
    // them. Couldn’t search for 1 track. Review it to see why."
    append("Found ${match.foundCount} of ${match.totalCount} tracks for \u201c$name\u201d.")
    if (match.foundCount > 0) {
        append(" Sync to add them.")
    }
    if (match.needsCheckCount > 0) {
        append(" ${match.needsCheckCount} need a check.")
    }
    if (match.failedCount > 0) {
        append(
            " Couldn\u2019t search for " + (if (match.failedCount == 1) "1 track" else "${match.failedCount} tracks") + ". Review " +
                (if (match.failedCount == 1) "it" else "them") + " to see why."
        )
    }
}
