/*
 * For each playlist scope, asks backgroundSync, if present, to sync its tag when the tag's source
 * type is syncable; other scopes are skipped.
 */
package com.velnoro.app.ui.screens.tracks

import kotlinx.coroutines.flow.FlowCollector

class TagSyncCollector(private val viewModel: TrackListViewModel) : FlowCollector<TrackScope> {
    override suspend fun emit(value: TrackScope) {
        val tag = (value as? TrackScope.PlaylistScope)?.tag ?: return
        val tagSource = tag.source.source
        if (tagSource.type.isSyncable()) {
            viewModel.backgroundSync?.requestTagSync(tag)
        }
    }
}
