/*
 * Groups the six filter catalog lists into one immutable value, named and typed like the
 * FilterCatalogFlows properties; each defaults to empty, so a bare constructor means nothing is
 * loaded.
 */
package com.velnoro.p3.ui.components.filters

import com.velnoro.p3.data.room.entities.AlbumEntity
import com.velnoro.p3.data.room.entities.ArtistEntity
import com.velnoro.p3.data.room.entities.GenreEntity
import com.velnoro.p3.domain.core.TrackColor

internal data class FilterCatalogSnapshot(
    val artists: List<ArtistEntity> = emptyList(),
    val albums: List<AlbumEntity> = emptyList(),
    val genres: List<GenreEntity> = emptyList(),
    val comments: List<String> = emptyList(),
    val labels: List<String> = emptyList(),
    val trackColors: List<TrackColor> = emptyList()
)
