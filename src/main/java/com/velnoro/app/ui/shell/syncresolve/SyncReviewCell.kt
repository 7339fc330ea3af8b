/*
 * Models one side of a sync review row. Present carries a track's title, artist, art, operation
 * and existence flag. Absent keeps only the track id and fixes every other shared property to null
 * or false, so callers can read either case through the interface.
 */
package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.p3.domain.core.ImageItem

sealed interface SyncReviewCell {
    val trackIdAtSource: String
    val title: String?
    val artist: String?
    val operation: SyncReviewOperation?
    val exists: Boolean

    data class Present(
        override val trackIdAtSource: String,
        override val title: String?,
        override val artist: String?,
        val albumArt: ImageItem?,
        override val operation: SyncReviewOperation?,
        override val exists: Boolean,
    ) : SyncReviewCell

    data class Absent(
        override val trackIdAtSource: String,
    ) : SyncReviewCell {
        override val title: String? = null
        override val artist: String? = null
        override val operation: SyncReviewOperation? = null
        override val exists: Boolean = false
    }
}
