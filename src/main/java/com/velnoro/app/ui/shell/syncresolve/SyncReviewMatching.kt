package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.p3.domain.combine.CombineState
import com.velnoro.p3.domain.combine.MatchKey
import com.velnoro.trackmatch.ui.shell.combine.TrackMatchActionRequest
import com.velnoro.trackmatch.ui.shell.combine.TrackMatchCellModel
import com.velnoro.trackmatch.ui.shell.combine.toCellModel

/**
 * Carries the match-review state map together with the action dispatch closure down through the
 * sync_review tree, and decodes the `~<matchKey>` highlight sentinel.
 */
internal data class SyncReviewMatching(
    val sourceId: Long,
    val platformName: String,
    val states: Map<MatchKey, CombineState>,
    val onAction: (TrackMatchActionRequest) -> Unit,
) {
    /**
     * Extracts the `matchKey` from a `~<matchKey>` highlight sentinel. Returns null if the
     * format is unrecognized or unparseable.
     */
    fun parseMatchKey(sentinel: String): MatchKey? {
        // Anything without the leading tilde is not a highlight sentinel, so it yields null rather
        // than a key.
        if (!sentinel.startsWith("~")) return null
        // Only a whole Long after the tilde parses; "~", "~abc" or a value beyond Long range give
        // null.
        val mk = sentinel.removePrefix("~").toLongOrNull() ?: return null
        // The source id comes from this instance, so a sentinel only ever resolves to a key within
        // the current source.
        return MatchKey(matchKey = mk, sourceId = sourceId)
    }

    /** Looks up the `TrackMatchCellModel` for the given key. */
    fun toReviewState(key: MatchKey): TrackMatchCellModel? =
        states[key]?.let { it.toCellModel(platformName) }

    /**
     * Empty companion with no members.
     */
    private companion object
}
