/*
 * Represents a group of inbox entries as a track hit that has no track source.
 */
package com.velnoro.app.ui.shell.library

import com.velnoro.p3.domain.core.TrackSource

internal data class InboxHit(
    val entryIds: List<String>,
    val publisher: String,
) : TrackHit {
    /**
     * Sorting makes the key independent of entry order: ids [b, a] give "inbox:a,b".
     */
    override val key: String get() = "inbox:" + entryIds.sorted().joinToString(",")
    override val trackSource: TrackSource? get() = null
    override val platformLabel: String get() = publisher
}
