/*
 * Copies each emitted (track id, playing) pair into the playback flag and the playback flows.
 */
package com.velnoro.app

import com.velnoro.p3.domain.sound.GraphPlaybackFlows
import com.velnoro.p3.domain.sound.PlaybackFlag
import kotlinx.coroutines.flow.FlowCollector

class SoundStateCollector(
    private val flag: PlaybackFlag,
    private val flows: GraphPlaybackFlows,
) : FlowCollector<Pair<Long?, Boolean>> {
    override suspend fun emit(value: Pair<Long?, Boolean>) {
        val (trackId, isPlaying) = value
        flag.setEnabled(isPlaying)
        // A null id is skipped, so an emission of (null, false) only disables the flag.
        if (trackId != null) flows.setTrackId(trackId)
    }
}
