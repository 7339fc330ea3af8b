/*
 * Turns a flow of tag lists into a flow of sibling-group tag lists for one fixed tag. Each
 * upstream list is passed, with that tag, to TagKeys.siblingGroup, and the resulting group's tags
 * are emitted, one output per input list.
 */
package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagKeys
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each emitted sibling list of [tag] to the tags of its group. */
internal class SiblingGroupFlow(
    private val groups: Flow<List<Tag>>,
    private val tag: Tag,
) : Flow<List<Tag>> {
    override suspend fun collect(collector: FlowCollector<List<Tag>>) {
        groups.collect(SiblingGroupCollector(collector, tag))
    }

    private class SiblingGroupCollector(
        private val collector: FlowCollector<List<Tag>>,
        private val tag: Tag,
    ) : FlowCollector<List<Tag>> {
        override suspend fun emit(value: List<Tag>) {
            // This runs inside the upstream emission, so a slow downstream collector suspends the
            // upstream flow.
            collector.emit(TagKeys.siblingGroup(tag, value).tags())
        }
    }
}
