package com.velnoro.p3.data.graph.flowfield

import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.LibrarySchema
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.filtering.AndFilter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapLatest

/** The library's tracks that the map places, read again whenever tracks, lists or their entries change. */
class FlowFieldData(
    private val db: LibraryDatabase,
    private val repository: TagRepository,
) {
    /** Every shown track of the library with its lists; empty while the store can't be read. */
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    fun source(): Flow<List<Track2>> =
        db.observeVersion(LibrarySchema.TRACKS, LibrarySchema.TAGS, LibrarySchema.TAG_ENTRIES).mapLatest {
            repository.getAllTracks(AndFilter(emptyList())).getOrNull().orEmpty()
        }
}
