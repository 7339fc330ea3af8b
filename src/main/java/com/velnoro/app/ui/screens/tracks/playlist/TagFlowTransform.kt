/*
 * Forwards to a collector each tag list that a TagListFlow produces for one tag, through a cold
 * flow built on each call.
 */
package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.domain.core.Tag
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

class TagFlowTransform(private val viewModel: PlaylistViewModel) {

    suspend fun collectTag(collector: FlowCollector<List<Tag>>, tag: Tag) {
        collector.emitAll(flow {
            TagListFlow(tag, viewModel).collectWith(this)
        })
    }
}
