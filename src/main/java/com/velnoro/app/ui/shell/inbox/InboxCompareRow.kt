package com.velnoro.app.ui.shell.inbox

/** A compare-field row as rendering data: what the arrival carries versus the library. */
data class InboxCompareRow(val label: String, val arrival: String, val library: String) {
    /**
     * Exact, case-sensitive string comparison, so whitespace or casing differences also count as
     * differing.
     */
    val differsFromLibrary: Boolean get() = arrival != library
}
