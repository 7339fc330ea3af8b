package com.velnoro.app.ui.shell.syncresolve

/** Number of matches in each confidence group. */
private data class ResolveDuplicatesGroupCounts(
    val high: Int,
    val medium: Int,
    val low: Int,
) {
    /**
     * With high 2, medium 1 and low 0 the total is 3; no overflow check is made.
     */
    fun total(): Int = high + medium + low
}
