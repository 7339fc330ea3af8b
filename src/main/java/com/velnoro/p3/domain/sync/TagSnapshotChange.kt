package com.velnoro.p3.domain.sync

/** How a list changed between two snapshots of it. */
object TagSnapshotChange {
    /** The entries that one side added to the list, and those it removed. */
    data class TagChange(
        val added: List<SnapshotItem> = emptyList(),
        val removed: List<SnapshotItem> = emptyList(),
    )
}
