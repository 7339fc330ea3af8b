package com.velnoro.p3.domain.combine

/**
 * One track of a combined list looked for on one source: the library track [matchKey] at the
 * source instance [sourceId].
 */
data class MatchKey(val matchKey: Long, val sourceId: Long)
