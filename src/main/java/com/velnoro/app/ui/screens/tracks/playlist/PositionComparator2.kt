/*
 * Orders snapshot items by ascending position, so sorting places lower positions first.
 */
package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.domain.sync.SnapshotItem

class PositionComparator : Comparator<SnapshotItem> {
    override fun compare(o1: SnapshotItem, o2: SnapshotItem): Int =
        o1.position.compareTo(o2.position)
}
