package com.velnoro.p3.platform.search

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.tangle.platform.SearchMatch

/** Adds a service's match to a library track, as one more source of it. */
class TrackMatcher(
    private val db: LibraryDatabase,
    private val sources: SourceRepository,
    private val library: LibraryLookup,
) {
    /**
     * Adds [match] to the library track [trackId] at the library's source of its service; fails
     * when a library track already holds it.
     */
    suspend fun findMatch(trackId: Long, match: SearchMatch): Either<AddFailure, Unit> {
        library.trackIdOf(listOf(match))?.let { return AddFailure.AlreadyOnTrack(it).left() }
        val source = (match as? SearchMatch.OpenSubsonicMatch)?.source
            ?: sources.getOrCreate(match.sourceType).getOrNull()
            ?: return AddFailure.CouldNotAdd.left()
        if (db.io { db.trackDao.getById(trackId) } == null) return AddFailure.CouldNotAdd.left()
        db.io { db.trackDao.insertSourceTrack(SearchCoordinator.sourceTrackOf(trackId, source, match)) }
        return Unit.right()
    }
}
