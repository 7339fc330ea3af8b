package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.domain.core.Tag
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * Emits the given tag (or the fallback tag) alone when it has no link group,
 * otherwise the tags of its link group.
 */
private class SiblingTagsLambda(
    private val tag: Tag,
    private val viewModel: PlaylistViewModel,
) {
    suspend fun runEmitAll(
        collector: FlowCollector<List<Tag>>,
        value: Tag?,
    ) {
        // A null incoming value falls back to the constructor tag.
        val other = value ?: tag
        val emitFlow: Flow<List<Tag>> =
            if (other.linkGroupId == null) {
                flowOf(listOf(other))
            } else {
                SiblingGroupFlow(viewModel.tagRepository.observeSiblingTags(other), other)
            }
        // Suspends until the chosen flow completes; the observed sibling flow may keep emitting.
        collector.emitAll(emitFlow)
    }
}
