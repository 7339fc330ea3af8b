/*
 * Builds a FilterCatalogSnapshot for one filter column inside composition, observing only the
 * catalog flow that column uses so that changes to other lists do not recompose this editor.
 */
package com.velnoro.p3.ui.components.filters

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState

/**
 * Collects only the catalog flow that belongs to [id]; every other list in the snapshot is empty.
 */
@Composable
internal fun rememberFilterCatalogSnapshot(
    flows: FilterCatalogFlows,
    id: FilterColumnId,
): FilterCatalogSnapshot {
    // collectAsState is called only in a matching branch, so for id Album only flows.albums is
    // observed and the other five fields get emptyList().
    val artists = if (id == FilterColumnId.Artist) {
        flows.artists.collectAsState().value
    } else {
        emptyList()
    }
    val albums = if (id == FilterColumnId.Album) {
        flows.albums.collectAsState().value
    } else {
        emptyList()
    }
    val genres = if (id == FilterColumnId.Genres) {
        flows.genres.collectAsState().value
    } else {
        emptyList()
    }
    val comments = if (id == FilterColumnId.Comments) {
        flows.comments.collectAsState().value
    } else {
        emptyList()
    }
    val labels = if (id == FilterColumnId.Label) {
        flows.labels.collectAsState().value
    } else {
        emptyList()
    }
    val trackColors = if (id == FilterColumnId.Color) {
        flows.trackColors.collectAsState().value
    } else {
        emptyList()
    }
    // An id matching none of the six checks yields a snapshot whose lists are all empty.
    return FilterCatalogSnapshot(
        artists = artists,
        albums = albums,
        genres = genres,
        comments = comments,
        labels = labels,
        trackColors = trackColors,
    )
}
