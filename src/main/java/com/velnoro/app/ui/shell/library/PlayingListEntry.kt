package com.velnoro.app.ui.shell.library

/**
 * Entry of the list a track is playing from.
 * [matchRowKey] returns [rowKey] only when the current track id equals [trackId]
 * and the current list key equals [listKey].
 */
data class PlayingListEntry(
    val trackId: Long,
    val rowKey: String,
    val listKey: String,
) {
    fun matchRowKey(
        currentTrackId: Long?,
        currentListKey: String,
    ): String? = if (currentTrackId == null || currentTrackId != trackId || currentListKey != listKey) null else rowKey
}
