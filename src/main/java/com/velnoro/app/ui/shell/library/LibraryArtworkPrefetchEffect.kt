/*
 * Prefetches artwork for the rows around the visible part of a paged library list. The composable
 * reads the scroll position and the paging snapshot into a VisibleWindow, drops repeated windows
 * and samples at most one every 150 ms. It then asks an ArtworkPrefetcher to prefetch from that
 * window, building each ImageItem through getItemOrNull and toImageItem.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.paging.ItemSnapshotList
import androidx.paging.compose.LazyPagingItems
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.domain.images.ImageItemFactory
import com.velnoro.pipeline.ui.artwork.ArtworkPrefetcher
import com.velnoro.pipeline.ui.artwork.rememberArtworkPrefetcher
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.sample

/**
 * The nullable result from ImageItemFactory passes straight through to the prefetch lookup.
 */
fun toImageItem(item: LibraryPagingTrack): ImageItem? {
    return ImageItemFactory.create(item.tablePresentation.source)
}

@Composable
fun LibraryArtworkPrefetchEffect(
    listState: LazyListState,
    items: LazyPagingItems<LibraryPagingTrack>,
    highlightIndexFlat: Int,
) {
    val delegate = rememberArtworkPrefetcher()
    // Keyed on items as well as the delegate, so a new paging source gets a fresh prefetcher.
    val prefetcher =
        remember(
            delegate,
            items,
        ) {
            ArtworkPrefetcher(delegate, 96)
        }

    LaunchedEffect(
        listState,
        items,
        highlightIndexFlat,
        prefetcher,
    ) {
        // Visible range, shifted back by the leading offset, together with the current snapshot's shape.
        snapshotFlow {
            val snapshotItems = items.itemSnapshotList
            val firstVisible = listState.firstVisibleItemIndex
            // With no rows laid out, the window collapses to the first visible index.
            val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: firstVisible
            // Example: first 5, last 20, offset 3 gives start 2 and end 17. The snapshot fields
            // are not used in collect, but they make the window differ after a page loads, so
            // distinctUntilChanged lets it through.
            VisibleWindow(
                start = (firstVisible - highlightIndexFlat).coerceAtLeast(0),
                end = (lastVisible - highlightIndexFlat).coerceAtLeast(0),
                count = items.itemCount,
                placeholdersBefore = snapshotItems.placeholdersBefore,
                sourceSize = snapshotItems.items.size,
            )
        }.distinctUntilChanged()
            .sample(150)
            .collect { window ->
                val snapshotItems = items.itemSnapshotList
                // The snapshot is read again here so lookups see the latest loaded rows.
                prefetcher.prefetch(
                    index = window.start,
                    visibleLast = window.end,
                    count = window.count,
                ) { index ->
                    getItemOrNull(
                        items = snapshotItems,
                        index = index,
                        itemCount = window.count,
                    )?.let(::toImageItem)
                }
            }
    }
}

/** The visible rows (shifted back by the leading rows) and the shape of the paged snapshot they were read from. */
private data class VisibleWindow(
    val start: Int,
    val end: Int,
    val count: Int,
    val placeholdersBefore: Int,
    val sourceSize: Int,
)

/**
 * An index inside itemCount can still give null, such as for a placeholder slot.
 */
internal fun getItemOrNull(
    items: ItemSnapshotList<LibraryItem>,
    index: Int,
    itemCount: Int,
): LibraryItem? {
    // Bounds are checked against itemCount rather than items.size
    if (index < 0 || index >= itemCount) return null
    return items.getOrNull(index)
}
