package com.velnoro.p3.domain.sync

/** Runs a sync step and then its completion, which runs even when the step fails. */
object SyncTasks {
    suspend fun sync(onSync: suspend () -> Unit, onDone: () -> Unit) {
        try {
            onSync()
        } finally {
            onDone()
        }
    }
}
