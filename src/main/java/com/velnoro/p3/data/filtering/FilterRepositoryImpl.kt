/*
 * Serves the library filter options as Flows by handing each request straight to one DAO query, so
 * every emission reflects the database as the DAO reports it. Nothing is cached or combined here,
 * and the limit arguments pass through unchanged. Only the color stream is reshaped, from DAO
 * entities into domain TrackColor values.
 */
package com.velnoro.p3.data.filtering

import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.ArtistDao
import com.velnoro.p3.data.room.daos.GenreDao
import com.velnoro.p3.data.room.daos.TrackColorDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.entities.AlbumEntity
import com.velnoro.p3.data.room.entities.ArtistEntity
import com.velnoro.p3.data.room.entities.GenreEntity
import com.velnoro.p3.domain.core.TrackColor
import com.velnoro.p3.domain.filtering.LibraryFilterSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class FilterRepositoryImpl(
    private val artistDao: ArtistDao,
    private val albumDao: AlbumDao,
    private val genreDao: GenreDao,
    private val trackDao: TrackDao,
    private val trackColorDao: TrackColorDao
) : LibraryFilterSource {
    override fun observeArtists(): Flow<List<ArtistEntity>> = artistDao.getAllArtists()

    override fun observeAlbums(): Flow<List<AlbumEntity>> = albumDao.getAllAlbums()

    override fun observeGenres(limit: Int): Flow<List<GenreEntity>> = genreDao.observeTopGenres(limit)

    /**
     * Both title streams come from the track table's distinct-value queries, each capped by the
     * limit it is given.
     */
    override fun observeAlbumTitles(limit: Int): Flow<List<String>> = trackDao.observeDistinctComments(limit)

    override fun observeTrackTitles(limit: Int): Flow<List<String>> = trackDao.observeDistinctLabels(limit)

    override fun observeTrackColors(limit: Int): Flow<List<TrackColor>> =
        trackColorDao.observeTopColors(limit).map { entities ->
            entities.map { TrackColor(colorId = it.colorId, name = it.name) }
        }
}
