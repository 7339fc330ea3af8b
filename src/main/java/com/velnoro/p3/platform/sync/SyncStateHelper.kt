package com.velnoro.p3.platform.sync

/** Reads how a sync ended. */
object SyncStateHelper {
    /** The message of a sync that the user stopped before it was done. */
    const val STOPPED_MESSAGE = "Sync stopped"

    /** True when the sync was stopped before it was done, so it is not up to date. */
    fun isInterrupted(state: SyncState): Boolean =
        state is SyncState.CompletedState && state.message == STOPPED_MESSAGE

    /** True when the sync was finished early, by the user, rather than run to its end. */
    fun isFinished(state: SyncState): Boolean = isInterrupted(state)
}
