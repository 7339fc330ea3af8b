/*
 * On each viewport snapshot taken while idle, asks the view model to prefetch the visible track
 * range, then reads each visible index so paging loads it.
 */
package com.velnoro.app.ui.shell.library

import androidx.paging.compose.LazyPagingItems
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class PrefetchCollector(
    private val items: LazyPagingItems<LibraryPagingTrack>,
    private val viewModel: TrackListViewModel,
) : FlowCollector<ScrollViewportSnapshot> {
    override suspend fun emit(value: ScrollViewportSnapshot) {
        val snapshot = value
        // Skips the snapshot mid-scroll, or when the list or the viewport has no loaded items.
        if (
            snapshot.isScrolling ||
            snapshot.itemCount == 0 ||
            snapshot.loadedInViewport == 0
        ) {
            return
        }
        // Captured once, so every loaded check in the lambda sees the same list.
        val itemsSnapshotList = items.itemSnapshotList
        viewModel.prefetchRange(
            firstTrack = snapshot.firstTrack,
            lastTrack = snapshot.lastTrack,
            isItemLoaded = {
                PagingItemChecks.isItemLoaded(items.itemCount, itemsSnapshotList, it)
            },
        )
        // Reading an item through get() lets paging load it.
        for (index in snapshot.firstTrack..snapshot.lastTrack) {
            // Indices past the count are skipped: lastTrack 120 with itemCount 100 reads only up
            // to 99.
            if (index in 0 until snapshot.itemCount) {
                items[index]
            }
        }
    }
}
