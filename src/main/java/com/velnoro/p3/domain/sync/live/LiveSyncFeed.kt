package com.velnoro.p3.domain.sync.live

import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.hasFileFormat
import kotlinx.coroutines.flow.Flow

/** Whether live sync is offered for a kind of source. */
sealed interface LiveSyncAvailability {
    data object Available : LiveSyncAvailability

    data class Unavailable(val reason: String) : LiveSyncAvailability

    /** Nothing is known of the kind of source: the settings don't show it. */
    data object SyncAvailabilityUnknown : LiveSyncAvailability
}

/** The outcome of a catch-up sync asked for from the settings. */
sealed interface SyncOutcome {
    data object SyncOutcomeIdle : SyncOutcome

    data class SyncOutcomeSucceeded(val message: String) : SyncOutcome

    data class SyncOutcomeFailed(val message: String) : SyncOutcome
}

/** What a live-sync write did to a list; the incoming ones came from the source into Tangle. */
enum class LiveSyncWriteKind(val isIncoming: Boolean) {
    TRACKS_CHANGED(false),
    INCOMING_TRACKS_CHANGED(true),
    RENAMED(false),
    INCOMING_RENAMED(true),
    CREATED(false),
    DELETED(false),
    INCOMING_DELETED(true),
}

/** One write of live sync, as its history lists it. */
data class LiveSyncItem(
    val id: Long,
    val title: String,
    val kind: LiveSyncWriteKind,
    val source: SourceType,
    val at: Long,
    val added: Int = 0,
    val removed: Int = 0,
    val moved: Int = 0,
    val previousName: String? = null,
    val undoneAt: Long? = null,
)

/** A list whose live changes are held until the user reviews them. */
data class LiveSyncEntry(
    val sourceId: Long,
    val tagIdAtSource: String,
    val title: String,
    val detailText: String,
)

/** The history of live sync's writes, newest first. */
interface LiveSyncFeed {
    fun observeFeedItems(limit: Int): Flow<List<LiveSyncItem>>
}

/** Catches up the live sources at once with what changed since a time. */
interface LiveSyncConfig {
    suspend fun syncSinceTimestamp(timestampSeconds: Long): SyncOutcome = syncSinceMillis(timestampSeconds * 1000)

    suspend fun syncSinceMillis(sinceMillis: Long): SyncOutcome
}

/** How live sync treats each kind of source. */
object LiveSyncMappers {
    /** A kind of source in live sync: its name, its place in the lists, the settings it needs to travel. */
    data class SourceConfig(val type: SourceType, val roamingCapabilities: List<String> = emptyList()) {
        val id: String get() = type.label
        val sortOrder: Int get() = type.ordinal

        /** The folders of plain files are watched on this device; the other kinds are not live here. */
        fun availability(hasRoamingPreferences: Boolean): LiveSyncAvailability = when {
            !type.hasFileFormat() ->
                LiveSyncAvailability.Unavailable("${type.label} changes arrive with its next sync.")
            !hasRoamingPreferences -> LiveSyncAvailability.SyncAvailabilityUnknown
            else -> LiveSyncAvailability.Available
        }
    }

    object SourceConfigById {
        fun sourceConfig(type: SourceType): SourceConfig = SourceConfig(type)
    }

    data class Profile(val isUndoable: Boolean)

    /** A write to a folder is the folder's own change, so none is undone from Tangle. */
    fun profileFor(source: SourceType): Profile = Profile(isUndoable = false)

    /** The kinds of source that live sync can take, by the key of their feature flag. */
    val platformKeys: List<String> =
        SourceType.entries.filter { SourceConfigById.sourceConfig(it).availability(true) == LiveSyncAvailability.Available }
            .map { it.name.lowercase() }
}
