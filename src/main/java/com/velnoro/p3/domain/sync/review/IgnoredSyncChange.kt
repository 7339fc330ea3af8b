package com.velnoro.p3.domain.sync.review

import com.velnoro.p3.domain.core.SourceType
import kotlinx.serialization.Serializable

/**
 * A difference the user chose not to sync, for the sources of [sourceType]: the changes of [kind]
 * on [side] to the track [trackKey] in the list [listKey]. A null field matches any value, so a
 * change without a track ([isWholeList]) covers the whole list. The names are kept for showing it.
 */
@Serializable
data class IgnoredSyncChange(
    val id: String,
    val sourceType: SourceType,
    val listKey: String,
    val trackKey: String? = null,
    val kind: SyncChangeKind? = null,
    val side: SyncChangeSide? = null,
    val listName: String? = null,
    val trackTitle: String? = null,
    val artistName: String? = null,
    val ignoredAtMs: Long = 0,
) {
    val isWholeList: Boolean get() = trackKey == null

    /** True when this ignore covers [decision] of a source of [type]. */
    fun matches(type: SourceType, decision: ReviewDecision): Boolean =
        type == sourceType &&
            decision.listKey == listKey &&
            (trackKey == null || decision.trackKey == trackKey) &&
            (kind == null || decision.kind == kind) &&
            (side == null || decision.side == side)
}
