package com.velnoro.p3.domain.combine

import com.velnoro.p3.domain.core.SourceType

/**
 * How far the search for a combined list's missing tracks has come: [total] tracks to look for,
 * [done] of them searched, [found], [toReview] (a found track to check), [notFound], [failed],
 * [pending] (still to search, [offline] of them waiting for a network), on [platforms].
 * [isLinked] once the user took the group (the banner's done or its dismissal).
 */
data class CombineMatch(
    val total: Int = 0,
    val done: Int = 0,
    val found: Int = 0,
    val toReview: Int = 0,
    val notFound: Int = 0,
    val failed: Int = 0,
    val pending: Int = 0,
    val offline: Int = 0,
    val platforms: List<SourceType> = emptyList(),
    val isLinked: Boolean = false,
) {
    val running: Boolean get() = pending > 0
    val isActive: Boolean get() = running
    val totalCount: Int get() = total
    val processedCount: Int get() = done
    val foundCount: Int get() = found
    val needsCheckCount: Int get() = toReview
    val notFoundCount: Int get() = notFound
    val failedCount: Int get() = failed
    val pendingCount: Int get() = pending
    val offlineCount: Int get() = offline
    val sourceTypes: List<SourceType> get() = platforms
}
