/*
 * Orders snapshot items by ascending position, so lower positions come first.
 */
package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.domain.sync.SnapshotItem

/** Orders snapshot items by their position. */
private class PositionComparator : Comparator<SnapshotItem> {
    /**
     * Equal positions return zero, so those items count as equal.
     */
    override fun compare(
        a: SnapshotItem,
        b: SnapshotItem,
    ): Int = a.position.compareTo(b.position)
}
