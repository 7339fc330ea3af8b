/*
 * Adapts a flow of presented-track PagingData into a flow of LibraryItem PagingData by wrapping
 * the downstream collector. Each emitted PagingData is converted item by item with
 * LibraryPagingTrackMapper.
 */
package com.velnoro.app.ui.shell.library

import androidx.paging.PagingData
import androidx.paging.map
import com.velnoro.p3.domain.presentation.PresentedLibraryTrack
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PagingDataMapFlow(
    private val source: Flow<PagingData<PresentedLibraryTrack>>,
) : Flow<PagingData<LibraryItem>> {
    override suspend fun collect(collector: FlowCollector<PagingData<LibraryItem>>) {
        // Nothing is read from source until this flow is collected.
        source.collect(PagingDataMapCollector(collector))
    }

    class PagingDataMapCollector(
        private val collector: FlowCollector<PagingData<LibraryItem>>,
    ) : FlowCollector<PagingData<PresentedLibraryTrack>> {
        override suspend fun emit(value: PagingData<PresentedLibraryTrack>) {
            collector.emit(value.map(LibraryPagingTrackMapper::invoke))
        }
    }
}
