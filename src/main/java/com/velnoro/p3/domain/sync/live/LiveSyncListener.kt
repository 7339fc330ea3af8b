package com.velnoro.p3.domain.sync.live

import com.velnoro.p3.domain.core.Tag
import kotlinx.coroutines.CoroutineScope

/**
 * Told which list the user has open, so live sync can follow that list and the lists combined with
 * it (its link group) while it stays open.
 */
interface LiveSyncListener {
    fun onTagSelected(tag: Tag)

    /** Follows [tag]'s link group [linkGroupId] in [scope] until the scope ends. */
    suspend fun collectWith(scope: CoroutineScope, tag: Tag, linkGroupId: String)

    /** [tag], a list of the open list's link group, changed. */
    fun onTagUpdated(tag: Tag)
}
