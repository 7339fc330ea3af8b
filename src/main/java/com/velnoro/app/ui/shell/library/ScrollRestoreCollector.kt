/*
 * Moves a playlist list back to a saved anchor. Each tick passes a gate, then an edge check, then
 * a check that this snapshot was not already restored. The anchor is then resolved against the
 * loaded playlist rows and the list jumps there. If the jump lands next to the target, the
 * anchor's viewport offset is applied. Both mutable states persist across ticks: settledSnapshot
 * holds the restored snapshot and lastRefreshMark a time mark. Both are written only at the end of
 * a completed restore.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.paging.compose.LazyPagingItems
import com.velnoro.p3.domain.core.Tag
import com.velnoro.app.ui.screens.tracks.playlist.PlaylistScrollAnchorFactory
import com.velnoro.app.ui.screens.tracks.playlist.PlaylistScrollRestoreGate
import com.velnoro.app.ui.screens.tracks.playlist.PlaylistScrollRestoreGateDecision
import com.velnoro.app.ui.screens.tracks.playlist.PlaylistScrollRestoreGateInput
import com.velnoro.app.ui.screens.tracks.playlist.PlaylistScrollRestoreSettledSnapshot
import com.velnoro.app.ui.screens.tracks.playlist.PositionAdjacency
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.FlowCollector

internal class ScrollRestoreCollector(
    private val items: LazyPagingItems<LibraryPagingTrack>,
    private val listState: LazyListState,
    private val tag: Tag,
    private val visibleOffset: State<Int>,
    private val lastRefreshMark: MutableState<TimeMark?>,
    private val settledSnapshot: MutableState<PlaylistScrollRestoreSettledSnapshot?>,
) : FlowCollector<PlaylistScrollRestoreTick> {
    override suspend fun emit(value: PlaylistScrollRestoreTick) {
        val tick = value
        // Ticks without an anchor do nothing.
        val anchor = tick.anchor ?: return
        val prevRefresh = tick.lastObservedRefreshVersion
        val sort = tick.snapshot
        val decision = PlaylistScrollRestoreGate.decide(
            PlaylistScrollRestoreGateInput(
                anchor = anchor,
                refreshState = tick.refreshState,
                isDragging = tick.isDragging,
                isScrollInProgress = tick.isScrollInProgress,
                lastObservedRefreshVersion = prevRefresh,
            ),
        )
        // Any decision other than Proceed skips this tick.
        if (decision != PlaylistScrollRestoreGateDecision.Proceed) return
        // Anchors the gate reports as near an edge of the loaded or laid-out items are left alone.
        if (PlaylistScrollRestoreGate.isNearEdge(
                anchor = anchor,
                itemCount = items.itemCount,
                totalItems = listState.layoutInfo.totalItemsCount,
            )
        ) {
            return
        }
        // Both checks are needed: this collector sets the mark only after a completed restore, so
        // a null mark means it has not restored yet.
        val lastMark = lastRefreshMark.value
        val prevSort = settledSnapshot.value
        // This snapshot has already been restored once.
        if (lastMark != null && prevSort == sort) {
            return
        }
        val itemSnapshotList = items.itemSnapshotList
        // Passes only items with a non-null playlistRow, plus the count of leading placeholders; a
        // null window ends the tick.
        val window = PlaylistScrollAnchorFactory.resolveAnchorWindow(
            tag,
            buildList {
                itemSnapshotList.items.forEach {
                    it.playlistRow()?.let(::add)
                }
            },
            itemSnapshotList.placeholdersBefore,
            anchor,
        ) ?: return
        val offset = visibleOffset.value
        // The visible offset maps the row index to a list index: resolvedIndex 40 with offset 1
        // scrolls to item 41.
        listState.scrollToItem(window.resolvedIndex + offset)
        val actualAnchorIndex = listState.firstVisibleItemIndex - offset
        // When the landing is not adjacent, nothing is recorded, so a later tick can try again.
        if (!PositionAdjacency.isAdjacent(actualAnchorIndex, window.resolvedIndex)) {
            return
        }
        if (anchor.viewportOffset != 0) {
            // Scrolls by the negated viewport offset, so a positive viewportOffset moves the
            // content toward the start.
            listState.scrollBy(-anchor.viewportOffset.toFloat())
        }
        settledSnapshot.value = sort
        // The stored mark points 750 ms after the moment of restore.
        lastRefreshMark.value = TimeSource.Monotonic.markNow() + 750.milliseconds
    }
}
