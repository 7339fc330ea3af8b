package com.velnoro.p3.domain.items

import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.table.TablePresentation

/** A track as a table row shows it. */
data class TrackItem(val track: Track2, val tablePresentation: TablePresentation) {
    val id: Long get() = track.id
}

object TrackItemMapper {
    /** The row of [track]; [search] is the text the table's search highlights. */
    fun map(track: Track2, search: String): TrackItem = TrackItem(track, TablePresentation(track, search))
}
