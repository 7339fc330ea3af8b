/*
 * Watches the selected tag together with the tags grouped by source. When a tag is selected and no
 * tag in any source shares its TagKeys key, it calls launchBatchAction; a null tag is ignored.
 */
package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagKeys
import kotlinx.coroutines.flow.FlowCollector

class TagPresenceCollector(private val viewModel: TrackListViewModel) :
    FlowCollector<Pair<Tag?, Map<Source, List<Tag>>>> {
    override suspend fun emit(value: Pair<Tag?, Map<Source, List<Tag>>>) {
        val (tag, allTags) = value
        if (tag == null) return
        // The selected tag is no longer present in any source.
        val exists = allTags.values.flatten().any { TagKeys.keyOf(it) == TagKeys.keyOf(tag) }
        if (!exists) {
            viewModel.launchBatchAction()
        }
    }
}
