/*
 * Starts a "Captured" playback queue from a pending capture row and the candidate the user chose.
 * The list is flattened first: group parents are replaced by their children, and rows without a
 * non-Discogs candidate are dropped. The chosen item's position in that flattened list becomes the
 * queue start index. A PlaybackTrackResolver over the same rows resolves the first track and then
 * serves as the queue's loader. The internal wrappers near the end expose the private matching
 * helpers to other code.
 */
package com.velnoro.app.ui.shell.library

import com.velnoro.app.ui.screens.tracks.TracksScreenDependencies
import com.velnoro.p3.ui.screens.tracks.uimodel.CaptureRowMapper
import com.velnoro.p3.ui.screens.tracks.uimodel.PendingCaptureListItemUiModel
import com.velnoro.p3.api.capture.CapturePlatformSearchCandidate
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.core.TrackSource
import com.velnoro.p3.ui.components.matching.MatchArtworks

internal fun enqueueCapture(
    dependencies: TracksScreenDependencies,
    list: List<PendingCaptureListItemUiModel>,
    item: PendingCaptureListItemUiModel,
    candidate: CapturePlatformSearchCandidate,
    onResolved: (PendingCaptureListItemUiModel, CapturePlatformSearchCandidate) -> Unit,
): Boolean {
    val tracks = collectCaptureTracks(list)
    // A result of -1 means the item was dropped while flattening, so no queue is started.
    val startIndex = tracks.indexOfFirst { it.stableTrackId == item.stableTrackId }
    if (startIndex < 0) return false
    val loader =
        PlaybackTrackResolver(
            viewTracks = tracks,
            hydrateCandidate = dependencies.trackSelection::hydrateBandcampMatch,
            onResolved = onResolved,
        )
    // The start track is resolved before the queue starts, so a failed resolution leaves playback
    // untouched and returns false.
    val startTrack = loader.resolveCandidate(item, candidate) ?: return false
    dependencies.playbackQueue.startQueue(
        startTrack = startTrack,
        startIndex = startIndex,
        queueName = "Captured",
        sourceKey = "capture:all",
        loader = loader,
        knownTrackIds = loader::getTrackIds,
    )
    return true
}

/**
 * Replaces group parents by their children and keeps only rows that have at least one
 * candidate resolving to a non-Discogs source.
 */
internal fun collectCaptureTracks(list: List<PendingCaptureListItemUiModel>): List<PendingCaptureListItemUiModel> {
    // Parents look up children by pendingCaptureId, so a child only appears if its groupPostId
    // equals its parent's pendingCaptureId. A parent with no children adds nothing.
    val childrenByPostId = list.filter { it.isGroupChild }.groupBy { it.groupPostId }
    return buildList {
        list.filter { !it.isGroupChild }.forEach { item ->
            if (item.isGroupParent) addAll(childrenByPostId[item.pendingCaptureId] ?: emptyList()) else add(item)
        }
    }.filter { item -> candidatesOf(item).any { nonDiscogsSourceOf(it) != null } }
}

/**
 * These wrappers forward to the private helpers unchanged.
 */
internal fun sourceOf(candidate: CapturePlatformSearchCandidate): TrackSource? = nonDiscogsSourceOf(candidate)

internal fun candidatesFor(item: PendingCaptureListItemUiModel): List<CapturePlatformSearchCandidate> = candidatesOf(item)

internal fun captureKey(track: Track2): String = captureKeyOf(track)

internal fun sameSource(
    source: TrackSource,
    other: TrackSource,
): Boolean = isSameSource(source, other)

private fun candidatesOf(item: PendingCaptureListItemUiModel): List<CapturePlatformSearchCandidate> =
    CaptureRowMapper.buildRow(item).searchCandidates

private fun nonDiscogsSourceOf(candidate: CapturePlatformSearchCandidate): TrackSource? {
    val searchMatch = MatchArtworks.matchOf(candidate) ?: return null
    val source = MatchArtworks.trackSourceOf(searchMatch) ?: return null
    // A Discogs source yields null, the same as having no match, so Discogs-only rows are
    // excluded.
    return if (source.source is com.velnoro.p3.domain.core.Source.Discogs) null else source
}

private fun isSameSource(
    source: TrackSource,
    other: TrackSource,
): Boolean = source.source.type == other.source.type && source.idAtSource == other.idAtSource

/**
 * Gives the track id, a pipe, then each source's playbackKey joined by commas, so two sources
 * produce "id|key1,key2".
 */
private fun captureKeyOf(track: Track2): String =
    "${track.id}|${track.sources.joinToString(",", transform = ::playbackKey)}"
