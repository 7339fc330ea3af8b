package com.velnoro.p3.ui.screens.tracks.sidebar

import com.velnoro.p3.domain.core.SourceInfo
import com.velnoro.p3.domain.core.SourceStatus
import com.velnoro.p3.domain.targets.SourceFolderResolver
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects [ActiveSourceFlow]'s source flow.
 */
class ActiveSourceCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<List<SourceInfo>> {

    /** @param value All sources. Emits true if any active source resolves to at least one folder. */
    override suspend fun emit(value: List<SourceInfo>) {
        // One boolean is emitted per source list; duplicates are left to the caller's
        // distinctUntilChanged.
        collector.emit(
            value.any {
                // The status test comes first, so folders are resolved only for active sources; an
                // empty list yields false.
                it.status == SourceStatus.Active &&
                    SourceFolderResolver.foldersFor(it.source).isNotEmpty()
            }
        )
    }
}
