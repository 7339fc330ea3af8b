/*
 * Wraps a flow of tag lists and re-emits each list as a map keyed by Source, using
 * PlaylistGrouping.groupBySource.
 */
package com.velnoro.p3.di

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.Tag
import com.velnoro.app.ui.screens.tracks.playlist.PlaylistGrouping
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TrackTagsFlow(
    private val flow: Flow<List<Tag>>,
) : Flow<Map<Source, List<Tag>>> {
    override suspend fun collect(collector: FlowCollector<Map<Source, List<Tag>>>) {
        // Each collect call starts a fresh collection of the wrapped flow, and maps are emitted
        // one for one.
        flow.collect { tags ->
            collector.emit(PlaylistGrouping.groupBySource(tags))
        }
    }
}
