package com.velnoro.p3.ui.shell.storedemo

import com.velnoro.p3.domain.core.Artist
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.storedemo.DemoSizeFormatter
import com.velnoro.p3.domain.storedemo.DemoStore
import com.velnoro.p3.domain.storedemo.PurchaseLookupResult

/**
 * Pure row-building for the purchase demo tag page: the per-track store classification
 * (owned / bought / available / not available).
 */

/**
 * Turn the tag's tracks into purchase rows for [store], classifying each one:
 *
 *  - **Owned** - any of its sources is a [Source.File] or has a type in [store]'s
 *    `playableTypes`.
 *  - **Bought** - its id is in [bought].
 *  - **Available** / **Not available** - looked up per track via
 *    [DemoSizeFormatter.lookupPurchase]; an available track carries its price in cents.
 */
fun buildRows(
    tracks: List<Track2>,
    store: DemoStore,
    bought: Set<String>,
): List<PurchaseDemoTrackRow> =
    tracks.map { track ->
        val key = track.id.toString()
        // First match wins: a track with a playable source is Owned even if its id is also in
        // bought, and the store lookup only runs for tracks neither owned nor bought.
        val status: PurchaseStatus = when {
            hasPlayableSource(track, store) -> PurchaseStatus.Owned
            bought.contains(key) -> PurchaseStatus.Bought
            else -> when (val lookup = DemoSizeFormatter.lookupPurchase(store, key)) {
                is PurchaseLookupResult.Found -> PurchaseStatus.Available(lookup.priceCents)
                // The when is exhaustive over the lookup result, so a new result case fails to
                // compile here rather than falling through.
                PurchaseLookupResult.NotFound -> PurchaseStatus.NotAvailable
            }
        }
        // The artist is every release artist's name joined with ", ", so two artists give "A, B"
        // and none gives an empty string.
        PurchaseDemoTrackRow(
            key = key,
            title = track.release.title,
            artist = track.release.artists.joinToString(transform = Artist::name),
            artwork = track.artwork,
            status = status,
        )
    }

/**
 * Any local file counts as owned whatever the store; other sources count only if their type is one
 * the store can play.
 */
private fun hasPlayableSource(track: Track2, store: DemoStore): Boolean =
    track.sources.any { it.source is Source.File || it.source.type in store.playableTypes }

/**
 * Sorts tracks into the tag's playlist order (lowest position first).
 * Tracks without a position for this tag sort last.
 */
fun sortByTagPosition(tracks: List<Track2>, tag: Tag): List<Track2> =
    sortRowsByTagPosition(tracks, tag)

/**
 * Only the position entry matching both the tag id and its source id counts; within it the lowest
 * position is used, and tracks with none get Int.MAX_VALUE so the stable sort keeps them last in
 * input order.
 */
private fun sortRowsByTagPosition(tracks: List<Track2>, tag: Tag): List<Track2> =
    tracks.sortedBy { track ->
        track.playlistPositions
            .firstOrNull { it.playlistTagId == tag.id && it.playlistTagSource.id == tag.source.source.id }
            ?.positions?.minOfOrNull { it.position } ?: Int.MAX_VALUE
    }
