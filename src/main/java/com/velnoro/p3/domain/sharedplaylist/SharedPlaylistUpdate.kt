package com.velnoro.p3.domain.sharedplaylist

/** The library's lists that one shared-playlist change touched, by their ids. */
data class SharedPlaylistUpdate(val tagIds: Set<Long>) {
    fun ids(): Set<Long> = tagIds
}
