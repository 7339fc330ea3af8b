package com.velnoro.app.ui.shell.contextbar

/**
 * Stable filter keys for the compact duration filter's from/to minutes and seconds fields.
 */
internal object CompactFilterKeys {
    /**
     * The key differs only in the "from" or "to" part, so each field keeps its own stable key.
     */
    fun minutesKey(isFrom: Boolean): String =
        "compact-filter-duration-${if (isFrom) "from" else "to"}-minutes"

    fun secondsKey(isFrom: Boolean): String =
        "compact-filter-duration-${if (isFrom) "from" else "to"}-seconds"
}
