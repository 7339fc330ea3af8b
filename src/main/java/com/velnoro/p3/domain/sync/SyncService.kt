package com.velnoro.p3.domain.sync

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.core.TrackSource
import com.velnoro.p3.domain.sync.merge.PlaylistChange

/**
 * The sync of one kind of source. The engine ([BackgroundSyncServiceImpl]) hands each source to
 * the first registered service that [handles] it, runs it in its queue and reports its SyncState;
 * a music service's client joins by implementing this and being listed in syncDefinitions, with no
 * change to the engine. [SyncServices] is the list of them, and is itself the SyncService that
 * callers outside the engine ask.
 */
interface SyncService {
    fun handles(source: Source): Boolean

    /** Brings the source's tracks and lists into the library, reporting through [progress]. */
    suspend fun sync(source: Source, progress: SyncProgress): SyncResult

    /** Syncs the one list [tag]; a service that can't sync a list alone syncs its whole source. */
    suspend fun syncTag(tag: Tag, progress: SyncProgress): SyncResult = sync(tag.source.source, progress)

    /** Reads the source from the file at [path] (an export such as a CSV or XML library). */
    suspend fun importFile(source: Source, path: String, progress: SyncProgress): SyncResult =
        throw UnsupportedOperationException("${source.displayName} can't be read from a file")

    /** The list with [idAtSource] as the source holds it now; null when it can't be read. */
    suspend fun fetchSnapshot(idAtSource: String, source: Source): SourcePlaylist? = null

    /** Reads what [trackSource] says of the track again and writes it to the library; true when it did. */
    suspend fun refreshTrack(track: Track2, trackSource: TrackSource): Boolean = false
}

/** Where a running sync tells how far it has come: [done] of [total] items, doing [message]. */
fun interface SyncProgress {
    fun report(message: String, done: Int, total: Int?)
}

/**
 * What one sync changed in the library: the ids of the tracks it added and updated, how many it
 * removed, and the source's lists whose tracks changed ([playlists], for the sync's review).
 */
data class SyncResult(
    val addedTrackIds: Set<Long> = emptySet(),
    val updatedTrackIds: Set<Long> = emptySet(),
    val removed: Int = 0,
    val unchanged: Int = 0,
    val playlists: List<PlaylistChange> = emptyList(),
    /** The source tracks gone from the source whose leaving a list waits for the review (SourceLibraryWriter.removeHeld). */
    val heldRemovals: List<Long> = emptyList(),
) {
    val hasChanges: Boolean get() = addedTrackIds.isNotEmpty() || updatedTrackIds.isNotEmpty() || removed > 0 || playlists.isNotEmpty()
}

/** Thrown by a sync whose account must be connected again. */
class SourceDisconnectedException(message: String) : Exception(message)

/** A playlist at its source, with its entries now. */
data class SourcePlaylist(val idAtSource: String, val snapshot: PlaylistSnapshot)

data class PlaylistSnapshot(val items: List<SnapshotItem>)

/** The registered [SyncService]s; each call goes to the first that handles the source. */
class SyncServices(private val services: List<SyncService>) : SyncService {
    fun serviceFor(source: Source): SyncService? = services.firstOrNull { it.handles(source) }

    override fun handles(source: Source): Boolean = serviceFor(source) != null

    override suspend fun sync(source: Source, progress: SyncProgress): SyncResult =
        required(source).sync(source, progress)

    override suspend fun syncTag(tag: Tag, progress: SyncProgress): SyncResult =
        required(tag.source.source).syncTag(tag, progress)

    override suspend fun importFile(source: Source, path: String, progress: SyncProgress): SyncResult =
        required(source).importFile(source, path, progress)

    override suspend fun fetchSnapshot(idAtSource: String, source: Source): SourcePlaylist? =
        serviceFor(source)?.fetchSnapshot(idAtSource, source)

    override suspend fun refreshTrack(track: Track2, trackSource: TrackSource): Boolean =
        serviceFor(trackSource.source)?.refreshTrack(track, trackSource) ?: false

    private fun required(source: Source): SyncService =
        serviceFor(source) ?: throw UnsupportedOperationException("${source.displayName} can't be synced here yet")
}
