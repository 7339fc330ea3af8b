package com.velnoro.p3.platform.sync

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.sync.merge.PlaylistChange

/**
 * Where one source's sync stands. The states are [IdleState], [QueuedState], [Completed] (a sync
 * running now, with its progress), [CompletedState] (a sync that ended), [CancelledState] (a sync
 * that waits for the user to review its changes), [FailedState] (a sync that was interrupted) and
 * [PausedState] (a sync that cannot go on without the user). Callers name some of them otherwise:
 * Syncing, Started and ProgressState are [Completed], Cancelled is [CancelledState], Paused is
 * [PausedState], Offline is a [PausedState] and Stale a [PausedState.DisconnectedState].
 */
sealed class SyncState {
    abstract val source: Source

    data class IdleState(override val source: Source) : SyncState()

    data class QueuedState(
        override val source: Source,
        val pendingChanges: Int? = null,
        val progressPercent: Int? = null,
    ) : SyncState() {
        val pendingCount: Int? get() = pendingChanges
    }

    /**
     * A sync running now: [done] of [total] items (files or tracks), and of its playlists, with
     * [message] telling what it does. Callers read the counts under other names too.
     */
    data class Completed(
        override val source: Source,
        val title: String = "",
        val message: String = "",
        val done: Int = 0,
        val total: Int? = null,
        val playlistsDone: Int? = null,
        val playlistsTotal: Int? = null,
        val currentItem: String? = null,
        val summary: String? = null,
        val details: String? = null,
        val result: Any? = null,
    ) : SyncState() {
        val current: Int get() = done
        val processed: Int get() = done
        val completedCount: Int get() = done
        val estimatedTotal: Int? get() = total
        val totalCount: Int? get() = total
        val totalFiles: Int? get() = total
        val currentActivity: String get() = message
        val sourceName: String get() = source.displayName
        val file: Any? get() = result
    }

    /** A sync that ended, with what it read ([result]); [message] is "Sync stopped" when the user stopped it. */
    data class CompletedState(
        override val source: Source,
        val message: String? = null,
        val result: Any? = null,
    ) : SyncState() {
        val fileRef: Any? get() = result
        fun file(): Any? = result
    }

    /** A sync that waits for the user to review its changes ([playlists]: the source's lists it changed). */
    data class CancelledState(
        override val source: Source,
        val summary: String? = null,
        val details: List<String> = emptyList(),
        val playlists: List<PlaylistChange> = emptyList(),
    ) : SyncState()

    /** A sync that was interrupted after [done] of [total] items. */
    data class FailedState(
        override val source: Source,
        val message: String? = null,
        val error: String? = null,
        val done: Int = 0,
        val total: Int = 0,
    ) : SyncState()

    /** A sync that cannot go on without the user. */
    sealed class PausedState : SyncState() {
        abstract val message: String?
        abstract val error: String?

        /** The account must be connected again. */
        data class DisconnectedState(
            override val source: Source,
            val title: String = "",
            override val message: String? = null,
            override val error: String? = null,
        ) : PausedState()

        /** The sync failed and waits for the user to try again. */
        data class ConfirmationState(
            override val source: Source,
            val title: String = "",
            override val message: String? = null,
            override val error: String? = null,
        ) : PausedState()

        typealias Disconnected = DisconnectedState
        typealias Failed = ConfirmationState
    }

    typealias Syncing = Completed
    typealias Started = Completed
    typealias ProgressState = Completed
    typealias Cancelled = CancelledState
    typealias Paused = PausedState
    typealias Offline = PausedState
    typealias Stale = PausedState.DisconnectedState
}
