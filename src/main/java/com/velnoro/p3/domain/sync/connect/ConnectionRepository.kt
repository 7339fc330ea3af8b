package com.velnoro.p3.domain.sync.connect

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The connects that wait for the user's choice: [ask] shows its snapshot (the shell's connection
 * dialog collects [snapshots]) and waits until [choose] answers it; one question at a time.
 */
class ConnectionRepository {
    private val pending = MutableStateFlow<Pair<ConnectionSnapshot, CompletableDeferred<ConnectionChoice>>?>(null)
    private val shown = MutableStateFlow<ConnectionSnapshot?>(null)

    fun snapshots(): StateFlow<ConnectionSnapshot?> = shown.asStateFlow()

    suspend fun ask(snapshot: ConnectionSnapshot): ConnectionChoice {
        val answer = CompletableDeferred<ConnectionChoice>()
        pending.value?.second?.complete(ConnectionChoice.Cancel)
        pending.value = snapshot to answer
        shown.value = snapshot
        return try {
            answer.await()
        } finally {
            if (pending.value?.second === answer) {
                pending.value = null
                shown.value = null
            }
        }
    }

    fun choose(choice: ConnectionChoice) {
        pending.value?.second?.complete(choice)
    }
}
