package com.velnoro.p3.platform.search

import com.velnoro.p3.domain.core.SourceType
import com.velnoro.tangle.platform.PlatformSearchService

/** A search on one service for the tracks a list misses, each with the library track that holds it. */
class PlatformSearch(
    private val platforms: PlatformSearchService,
    private val library: LibraryLookup,
) {
    suspend fun search(type: SourceType, query: String): List<FoundPlatformTrack> =
        platforms.search(type, query).map { it.toFoundTrack(library.trackIdOf(listOf(it))) }
}
