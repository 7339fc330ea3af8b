package com.velnoro.p3.domain.sync.connect

import com.velnoro.p3.domain.core.SourceType

/**
 * A connect that meets what an earlier account or library of the same [source] left in the library:
 * [currentAccount] owned the data (the library's [currentCount] tracks and [incomingCount] lists
 * from the source), and [incomingAccount] is being connected now, holding [currentTotal] tracks and
 * [incomingTotal] lists where that is known. A library source ([SourceType.LIBRARY]) names no
 * accounts.
 */
data class ConnectionSnapshot(
    val source: SourceType,
    val currentAccount: String?,
    val incomingAccount: String?,
    val currentCount: Int,
    val incomingCount: Int,
    val currentTotal: Int? = null,
    val incomingTotal: Int? = null,
)
