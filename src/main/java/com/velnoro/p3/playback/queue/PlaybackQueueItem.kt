/*
 * One display row of the queue, flagging whether it is the current track.
 */
package com.velnoro.p3.playback.queue

data class PlaybackQueueItem(val index: Int, val title: String, val artist: String, val isCurrent: Boolean)
