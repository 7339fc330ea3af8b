/*
 * Forwards each emitted source list to the wrapped collector as folder names, after mapping it
 * through SourceInfoMapper.mapAll and reducing it with toFolderNames.
 */
package com.velnoro.p3.ui.screens.tracks.sidebar

import com.velnoro.p3.domain.core.SourceInfo
import com.velnoro.p3.domain.core.SourceInfoMapper
import com.velnoro.p3.domain.filtering.toFolderNames
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects [FolderNameFlow]'s source flow.
 */
class FolderNameCollector(
    private val collector: FlowCollector<List<String>>,
) : FlowCollector<List<SourceInfo>> {

    /**
     * Emits once for every incoming list, even an empty one; the view model's distinctUntilChanged
     * drops repeated results.
     */
    override suspend fun emit(value: List<SourceInfo>) {
        collector.emit(SourceInfoMapper.mapAll(value).toFolderNames())
    }
}
